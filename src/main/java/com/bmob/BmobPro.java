/*
 * Keeps process-wide SDK state in a lazily created singleton: the Context, a shared SpUtil
 * preference store and the BmobConfiguration whose DiskCache backs every cache accessor here.
 * getInstance creates the instance and calls start, which builds a default configuration when none
 * exists; initConfig can replace it later. initAppKey stores the key, registers a handler class
 * for each command type and opens the socket through BmobProFile when any of three stored user
 * settings is empty. clearCache also empties the transfer database.
 */
package com.bmob;

import android.content.Context;
import android.text.TextUtils;

import prefs.SpUtil;

import command.BusinessDataCommand;
import command.CommandRegistry;
import j.ExtraAddressCommand;
import j.FileDownloadCommand;
import command.ShakeHandOneCommand;
import command.ShakeHandTwoCommand;
import command.UploadCommand;

import types.CommandType;

import db.TransferDatabase;

import java.io.File;
import java.text.DecimalFormat;

public class BmobPro {

	public static SpUtil spUtil;

	public static String				TAG				= BmobPro.class.getSimpleName();
	public static final boolean			DEBUG_MODE		= false;
	private static Object				lock			= new Object();
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile BmobPro		instance;
	public BmobConfiguration			configuration;
	private Context						context;

	public static BmobPro getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new BmobPro();
				}
				// Runs for each caller that entered the lock, including one that finds the
				// instance already created by a racing thread; callers arriving after publication
				// skip it, so the first Context is usually the one kept.
				instance.start(context);
			}
		}
		return instance;
	}

	public void start(Context context) {
		// spUtil is static, so each start replaces the shared store with one bound to the given
		// context.
		spUtil = new SpUtil(context);
		this.context = context;
		// Builds the default only when no configuration exists yet, so a later start keeps one set
		// through initConfig.
		if (configuration == null) {
			configuration = new BmobConfiguration.Builder(this.context).build();
		}
	}

	public synchronized void initConfig(com.bmob.BmobConfiguration configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException("BmobConfiguration can not be initialized with null");
		}
		this.configuration = configuration;
	}

	/**
	 * 初始化并注册Command
	 */
	public void initAppKey(String appKey) {
		spUtil.setValue("appkey", appKey);
		CommandRegistry.register(CommandType.ShakeHands_One, ShakeHandOneCommand.class);
		CommandRegistry.register(CommandType.ShakeHands_Two, ShakeHandTwoCommand.class);
		CommandRegistry.register(CommandType.UpLoad, UploadCommand.class);
		CommandRegistry.register(CommandType.Download, FileDownloadCommand.class);
		CommandRegistry.register(CommandType.Extra_Address_Tracker, ExtraAddressCommand.class);
		CommandRegistry.register(CommandType.GetBusiData, BusinessDataCommand.class);
		// 任一用户配置为空时连接服务器
		String userFileLimit = spUtil.getValue("userFileLimit", "");
		String userDns = spUtil.getValue("userDns", "");
		String userScaleModels = spUtil.getValue("userScaleModels", "");
		if (TextUtils.isEmpty(userFileLimit) || TextUtils.isEmpty(userDns)|| TextUtils.isEmpty(userScaleModels)) {
			// Passes a null listener, and connectSocket reports a connection failure only to a
			// non-null listener, so a failure here is not reported.
			BmobProFile.getInstance(context).connectSocket(null);
		}
	}

	/**
	 * Get the cache folder
	 */
	public String getCacheDir() {
		return configuration.disCache.getCacheDir();
	}

	/**
	 * Get the download folder
	 */
	public String getCacheDownloadDir() {
		return configuration.disCache.getCacheDownloadDir();
	}

	/**
	 * Get the thumbnail folder
	 */
	public String getCacheThumbnailDir() {
		return configuration.disCache.getCacheThumbnailDir();
	}

	/**
	 * Get the local thumbnail file by its name
	 * 
	 * @return The local thumbnail
	 */
	public File getThumbnail(String fileName) {
		return configuration.disCache.getThumbnail(fileName);
	}

	/**
	 * clear all cache file in local disk storage
	 */
	public void clearCache() {
		configuration.disCache.clearCache();
		TransferDatabase.getInstance(context).clearAll();
	}

	/**
	 * get the file size in local disk storage
	 */
	public long getCacheFileSize() {
		return configuration.disCache.getCacheFileSize();
	}

	/**
	 * get the formatted file size in local disk storage, with the unit B, K, M or G
	 */
	public String getCacheFormatSize() {
		// Each branch divides by the unit and formats with two decimals, e.g. 1536 bytes gives
		// 1536 / 1024 = 1.5, shown as "1.50K", and 5242880 bytes gives "5.00M"; zero or a negative
		// size stays "0B".
		String fileSize = "0B";
		long byteSize = getCacheFileSize();
		DecimalFormat df = new DecimalFormat("#.00");
		if (byteSize > 0) {
			if (byteSize < 1024) {
				fileSize = df.format((double) byteSize) + "B";
			} else if (byteSize < 1048576) {
				fileSize = df.format((double) byteSize / 1024) + "K";
			} else if (byteSize < 1073741824) {
				fileSize = df.format((double) byteSize / 1048576) + "M";
			} else {
				fileSize = df.format((double) byteSize / 1073741824) + "G";
			}
		}
		return fileSize;
	}
	
}
