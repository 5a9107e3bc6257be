/*
 * Plain holder of a user's id, name, language, email and avatar URL.
 */
package com.cydato.client;

public class UserInfo {
	public String id;
	public String name;
	public String language;
	public String email;
	public String avatarUrl;
}
