/*
 * Constants holds the intent action strings for the main and foreground-service actions, and the
 * notification id 1010 used for the foreground service.
 */
package com.app.GoTaxista;

public class Constants {
	public interface ACTION {
		public static String MAIN_ACTION = "com.app.GoTaxista.main";
		public static String STARTFOREGROUND_ACTION = "com.app.GoTaxista.startforeground";
		public static String STOPFOREGROUND_ACTION = "com.app.GoTaxista.stopforeground";
	}

	public interface NOTIFICATION_ID {
		public static int FOREGROUND_SERVICE = 1010;
	}
}
