/*
 * Data holder for one task: its id, latest values, schedules, job definition and sharing key. The
 * widget code reads the definition name and the data timestamps, raw, error, open and previous.
 */
package com.cydato.client;

public class TaskModel {
	public String id = "";
	
	public class Data{
		public String taskId;
		public String timestampUtc;
		public String serverTimeUtc;
		public String valueChangedTimestampUtc;
		
		public double avg;
		public double min;
		public int count;
		public double max;
		public double open;
		public double last;
		public double previous;
		public String raw;
		public String parsed;
		public String error;
	}
	/**
	 * These are inner, not static, classes, so each one needs an enclosing TaskModel. data and
	 * definition start non-null; schedules starts null.
	 */
	public Data data = new Data();
	
	public class Schedule{
		public int recurrenceInSeconds;
		public String startTimeUtc;
		public String endTimeUtc;
	}
	public Schedule schedules[] = null;
	
	public class JobDefinition{
		public String url;
		public String name;
		public String regex;
		public String xPath;
		public int[] aggregationsSec;

		public class AlertDefinition{
			public String value;
			String type;
		}
		public AlertDefinition alerts[];
	}
	
	public JobDefinition definition = new JobDefinition();
	public String sharingKey;
}
