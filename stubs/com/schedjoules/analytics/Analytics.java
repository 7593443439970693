/*
 * Stand-in for Analytics of the catalogue service's analytics library (com.schedjoules.analytics), which no registry
 * here serves. It keeps the hits it is given and hands them out in batches: once BATCH_SIZE hits are pending it tells
 * its listener, which takes them with getHits, posts getJsonBatch and then commits them (they are dropped) or cancels
 * (they stay pending for the next batch).
 */
package com.schedjoules.analytics;

import com.schedjoules.analytics.model.SystemParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics
{
	public interface AnalyticsListener
	{
		void onBatchComplete();
	}

	public final static int BATCH_SIZE = 5;

	private final static List<JSONObject> pending = new ArrayList<JSONObject>();

	private static AnalyticsListener listener;


	public static synchronized void start(AnalyticsListener analyticsListener)
	{
		listener = analyticsListener;
	}


	/**
	 * Keeps a hit; tells the listener when a batch is complete.
	 */
	public static void track(JSONObject hit)
	{
		AnalyticsListener batchListener;
		synchronized (Analytics.class)
		{
			pending.add(hit);
			batchListener = pending.size() >= BATCH_SIZE ? listener : null;
		}
		if (batchListener != null)
		{
			batchListener.onBatchComplete();
		}
	}


	/**
	 * Returns the pending hits.
	 */
	public static synchronized List<JSONObject> getHits()
	{
		return new ArrayList<JSONObject>(pending);
	}


	public static JSONObject getJsonBatch(ArrayList<JSONObject> hits, SystemParams systemParams, String userId) throws JSONException
	{
		JSONObject system = new JSONObject();
		system.put("screen_resolution", systemParams.getScreenResolution());
		system.put("package_name", systemParams.getPackageName());
		system.put("language", systemParams.getLanguage());
		system.put("device_hardware_model", systemParams.getDeviceHardwareModel());
		system.put("country", systemParams.getCountry());
		system.put("app_version", systemParams.getAppVersion());

		JSONObject batch = new JSONObject();
		batch.put("user_id", userId);
		batch.put("system", system);
		batch.put("hits", new JSONArray(hits));
		return batch;
	}


	/**
	 * Drops the given hits: they have been delivered.
	 */
	public static synchronized void commitHits(List<JSONObject> hits)
	{
		pending.removeAll(hits);
	}


	/**
	 * The batch was not delivered: its hits stay pending for the next batch.
	 */
	public static void cancelCommit()
	{
	}
}
