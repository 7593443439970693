/*
 * Stand-in for SystemParams of the catalogue service's analytics library (com.schedjoules.analytics), which no
 * registry here serves: the device values sent along with a batch of hits.
 */
package com.schedjoules.analytics.model;

public interface SystemParams
{
	String getScreenResolution();


	String getPackageName();


	String getLanguage();


	String getDeviceHardwareModel();


	String getCountry();


	String getAppVersion();
}
