/*
 * Checked exception declared by ConnectionAdapter.get_tasks; WidgetConfigure.GetTasks catches it
 * to prompt for login.
 */
package com.cydato.client;

public class UnauthorizedException extends Exception {
	private static final long serialVersionUID = 1L;
	public UnauthorizedException(String message)
    {
        super(message);
    }
    
    public UnauthorizedException(String message, Throwable inner)
    {
        super(message, inner);
    }
}
