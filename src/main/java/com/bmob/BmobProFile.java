/*
 * Drives file transfers over one shared socket: upload, batch upload, download and thumbnail
 * requests are built by RequestManager as packets, written to the static socketClient, and a
 * ReceiveDataHandler is started on that socket after each write. When no open socket exists,
 * connectSocket opens one to the stored host and port and sends the first handshake packet, and
 * the caller's ShakeHandListener receives the outcome. TransferDatabase is checked first so
 * finished uploads and downloads are reported from stored records without a connection. Listener
 * callbacks are mostly posted to the main looper. getInstance must run first, since it sets spUtil
 * and requestManager.
 */
package com.bmob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import prefs.SpUtil;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.file.BTPFileResponse;

import cache.ThumbnailTask;

import receiver.ReceiveDataHandler;

import helper.FileHelper;
import helper.ThumbnailUtils;

import model.ScaleModel;

import p.RequestManager;
import p.TransferRequest;
import p.TransferStatus;

import constants.ErrorCode;

import db.TransferDatabase;

import socket.SocketClient;
import socket.SocketConnector;

import connect.ConnectCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BmobProFile {

	public static SpUtil spUtil;

	private static Object lock = new Object();
	private static volatile BmobProFile instance;

	Context context;
	/**
	 * Static socket shared by all transfers; it is replaced after a successful handshake in
	 * doUpload, download and doSubmitThumbnail.
	 */
	static SocketClient socketClient;
	RequestManager requestManager;

	public static BmobProFile getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new BmobProFile();
				}
				// As in BmobPro, start runs only for callers that entered the lock, so later
				// getInstance calls keep the first Context.
				instance.start(context);
			}
		}
		return instance;
	}

	public void start(Context context) {
		spUtil = new SpUtil(context);
		requestManager = RequestManager.getInstance(context);
		this.context = context;
	}

	public void connectSocket(final ShakeHandListener listener) {
		// Falls back to these defaults when no host or port is stored; the failure paths below
		// remove both keys, so the next connection uses the defaults. Integer.parseInt throws
		// NumberFormatException if the stored port is not numeric.
		String ip = spUtil.getValue("extra_ip", "transfer.example");
		String port = spUtil.getValue("extra_port", String.valueOf(20007));
		SocketConnector.getInstance().connect(ip, Integer.parseInt(port), new ConnectCallback() {

			@Override
			public void onConnected(Exception ex, SocketClient socketSession) {
				// A failed connection goes to the listener's onOneHands.
				if (ex == null) {
					// Writes the first handshake packet, built with the listener, before starting
					// the receiving task on the new session.
					socketSession.write((ByteBuffer) requestManager.createShakeOneRequest(listener).getData());
					socketSession.startTask(new ReceiveDataHandler(context, socketSession));
				} else if (listener != null) {
					listener.onOneHands(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
				}
			}
		});
	}

	/**
	 * upload a file by path with native socket
	 * 
	 * @param filePath
	 *            :local filepath
	 * @param listener
	 *            :UploadListener
	 */
	public BTPFileResponse upload(final String filePath, final UploadListener listener) {
		final BTPFileResponse response = FileHelper.getFileInfo(filePath);
		if (!response.isExists()) {
			postError(listener, ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), filePath + ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_NOT_EXIST));
			return response;
		}
		// 判断本地文件是否上传
		boolean uploaded = TransferDatabase.getInstance(context).isUploaded(filePath);
		long uploadedFileSize = TransferDatabase.getInstance(context).getUploadedFileSize(filePath);
		File file = new File(filePath);
		long length = file.length();
		// Uploads unless the database marks the path uploaded with a recorded size equal to the
		// current length, e.g. a file recorded at 1000 bytes that now holds 1200 bytes is sent
		// again.
		boolean hasUpload = !uploaded || uploadedFileSize != length;
		if (hasUpload) {
			if (socketClient != null && socketClient.isOpen()) {
				// Reuses the open socket with reUpload false, so doUpload writes only if the
				// request's status allows it.
				doUpload(response, filePath, false, socketClient, listener);
			} else {
				connectSocket(new ShakeHandListener() {

					@Override
					public void onOneHands(int status_code, String error_msg) {
						postError(listener, status_code, error_msg);
					}

					@Override
					public void onTwoHands(SocketClient client, int status_code, String error_msg) {
						if (status_code == ErrorCode.Success.getValue()) {
							doUpload(response, filePath, true, client, listener);
						} else {
							// Clears the stored host and port after a failed second handshake so
							// the next connectSocket uses the defaults.
							spUtil.remove("extra_ip");
							spUtil.remove("extra_port");
							postError(listener, status_code, error_msg);
						}
					}
				});
			}
		} else {
			// Already uploaded: the stored name and URL are posted to the listener with no network
			// traffic, and the response carries SDK_ERROR_FILE_UPLOADED.
			String fileName = TransferDatabase.getInstance(context).getUploadedFileName(filePath);
			String url = TransferDatabase.getInstance(context).getUploadedFileUrl(filePath);
			postUploadSuccess(listener, fileName, url);
			response.setStatusCode(ErrorCode.SDK_ERROR_FILE_UPLOADED.getValue());
		}
		// For a real upload the response returns before the transfer finishes; the outcome arrives
		// through the listener.
		return response;
	}

	private void doUpload(BTPFileResponse response, String filePath, boolean reUpload, SocketClient client, final UploadListener listener) {
		File file = new File(filePath);
		String userFileLimit = spUtil.getValue("userFileLimit", "");
		long fileSize = 0;
		// An empty userFileLimit leaves the limit at 0, so any non-empty file is rejected; with
		// "1048576" files of up to 1048576 bytes pass, since only a larger length fails.
		if (!TextUtils.isEmpty(userFileLimit)) {
			fileSize = Long.parseLong(userFileLimit);
		}
		if (file.length() > fileSize) {
			response.setStatusCode(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue());
			postError(listener, ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue(),
					filePath + ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT));
			return;
		} else {
			TransferRequest requestEntity = null;
			Map<String, Object> map;
			int status;
			// A pending request for the same path and length is reused with its status flags;
			// otherwise a new one is created and tied to the listener.
			if ((requestEntity = requestManager.getUploadRequest(filePath, file.length())) == null) {
				requestEntity = requestManager.requestUpload(filePath, listener);
				map = (Map<String, Object>) requestEntity.getData();
				status = requestEntity.getFlags();
			} else {
				map = (Map<String, Object>) requestEntity.getData();
				status = requestEntity.getFlags();
			}
			ByteBuffer buffer = (ByteBuffer) map.get("packet");

			// After a fresh handshake the new client becomes the shared socket and the packet is
			// sent whatever the request status.
			if (reUpload) {
				socketClient = client;
				socketClient.write(buffer);
				socketClient.startTask(new ReceiveDataHandler(context, socketClient));
			} else {
				// On an already open socket only requests that never started or ended in error are
				// sent, so repeating a call while a transfer runs or after it finishes writes
				// nothing.
				if (status == TransferStatus.STATUS_NONE || status == TransferStatus.ERROR) {
					socketClient.write(buffer);
					socketClient.startTask(new ReceiveDataHandler(context, socketClient));
				} else if (status == TransferStatus.STATUS_RUNNING) {
					// 正在发送

				} else if (status == TransferStatus.STATUS_DONE) {
					// 发送完毕

				}
			}

		}
	}

	/**
	 * upload several files by path one after another with native socket
	 * 
	 * @param filePaths
	 *            :file path
	 * @param listener
	 *            :UploadBatchListener
	 */
	public void uploadBatch(String[] filePaths, final UploadBatchListener listener) {
		if (filePaths != null && filePaths.length > 0) {
			uploadFiles(0, filePaths, new ArrayList<String>(), new ArrayList<String>(), listener);
		} else {
			// Called directly on the calling thread, unlike other errors that are posted to the
			// main looper; the listener must not be null here.
			listener.onError(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), "the filePaths " + ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_NOT_EXIST));
			return;
		}
	}

	/**
	 * Uploads one file at a time: the next index starts only from the previous file's onSuccess,
	 * and isFinish is true just for the last index, e.g. with 3 paths indexes 0 and 1 pass false
	 * and index 2 passes true.
	 */
	private void uploadFiles(final int index, final String[] paths, final List<String> names, final List<String> urls, final UploadBatchListener batchListener) {
		final int total = paths.length;
		if (index + 1 < total) {
			uploadNext(false, total, index, paths, names, urls, batchListener);
		} else {
			uploadNext(true, total, index, paths, names, urls, batchListener);
		}
	}

	private void uploadNext(final boolean isFinish, final int total, final int index, final String[] paths, final List<String> names, final List<String> urls,
			final UploadBatchListener batchListener) {
		upload(paths[index], new UploadListener() {

			@Override
			public void onSuccess(String fileName, String url) {
				names.add(fileName);
				urls.add(url);
				// Arrays are sized to total, so unfilled slots are null, e.g. after the first of 3
				// files names is [name, null, null].
				batchListener.onSuccess(isFinish, names.toArray(new String[total]), urls.toArray(new String[total]));
				if (!isFinish) {
					uploadFiles(index + 1, paths, names, urls, batchListener);
				}
			}

			@Override
			public void onError(int status_code, String msg) {
				// Nothing continues the chain after an error, so the remaining files are not
				// uploaded.
				batchListener.onError(status_code, msg);
			}

			// Overall progress counts the current file as started, e.g. while file index 1 of 4
			// uploads it is (1 + 1) / 4 * 100 = 50, and the last file always reports 100.
			@Override
			public void onProgress(int progress) {
				// 批量上传时，会将当前正在上传的文件进度和总的上传进度分开回调
				batchListener.onProgress(index + 1, progress, total, (int) (index + 1 < total ? (double) (index + 1) / total * 100.0
						: 100));
			}
		});
	}

	/**
	 * download a file with native socket
	 * 
	 * @param filePath
	 *            :file to download
	 * @param listener
	 *            :DownloadListener
	 */
	public BTPFileResponse download(String filePath, final DownloadListener listener) {
		BTPFileResponse response = new BTPFileResponse();
		boolean downloaded = TransferDatabase.getInstance(context).isDownloaded(filePath);
		int status = TransferDatabase.getInstance(context).getDownloadStatus(filePath);
		String localPath = TransferDatabase.getInstance(context).getDownloadPath(filePath);
		boolean hasDown = true;
		// Counts as downloaded only when the database has a local path, marks it downloaded with
		// status 1 and the file still exists; deleting the local file forces a new download.
		if (localPath != null && downloaded && status == 1) {
			File file = new File(localPath);
			if (file.exists()) {
				hasDown = false;
			}
		}
		if (hasDown) {
			TransferRequest requestEntity = null;
			Map<String, Object> map;
			int status_download;
			// A pending download request for the path is reused with its flags; otherwise a new
			// one is created and tied to the listener.
			if ((requestEntity = requestManager.findDownloadRequest(filePath)) == null) {
				requestEntity = requestManager.requestDownload(filePath, listener);
				map = (Map<String, Object>) requestEntity.getData();
				status_download = requestEntity.getFlags();
			} else {
				map = (Map<String, Object>) requestEntity.getData();
				status_download = requestEntity.getFlags();
			}
			final ByteBuffer buffer = (ByteBuffer) map.get("packet");
			if (socketClient != null && socketClient.isOpen()) {
				// Sent only if the request never started or failed; a running or finished request
				// is left alone.
				if (status_download == TransferStatus.STATUS_NONE || status_download == TransferStatus.ERROR) {
					socketClient.write(buffer);
					socketClient.startTask(new ReceiveDataHandler(context, socketClient));
				} else if (status_download == TransferStatus.STATUS_RUNNING) {
					// 正在下载

				} else if (status_download == TransferStatus.STATUS_DONE) {
					// 下载完毕

				}
			} else {
				connectSocket(new ShakeHandListener() {

					@Override
					public void onOneHands(int status_code, String error_msg) {
						postError(listener, status_code, error_msg);
					}

					@Override
					public void onTwoHands(SocketClient client, int status_code, String error_msg) {
						if (status_code == ErrorCode.Success.getValue()) {
							// On a fresh connection the new client becomes the shared socket and
							// the packet is sent whatever the request status.
							socketClient = client;
							socketClient.write(buffer);
							socketClient.startTask(new ReceiveDataHandler(context, socketClient));
						} else {
							spUtil.remove("extra_ip");
							spUtil.remove("extra_port");
							postError(listener, status_code, error_msg);
						}
					}
				});
			}
		} else {
			// 已经下载
			String downloadPath = TransferDatabase.getInstance(context).getDownloadPath(filePath);
			// The stored path is posted to the listener and the response is marked
			// SDK_ERROR_FILE_DOWNLOADED.
			response.setStatusCode(ErrorCode.SDK_ERROR_FILE_DOWNLOADED.getValue());
			postDownloadSuccess(listener, downloadPath);
		}
		return response;
	}

	/**
	 * submit a thumbnail task
	 */
	public void submitThumnailTask(String filePath, final int scale_mode, final ThumbnailListener listener) {
		// The request is built before any connection attempt, so it exists even when the
		// connection later fails.
		TransferRequest requestEntity = requestManager.requestThumbnail(filePath, scale_mode, listener);
		Map<String, Object> map = (Map<String, Object>) requestEntity.getData();
		final ByteBuffer buffer = (ByteBuffer) map.get("packet");
		if (socketClient != null && socketClient.isOpen()) {
			doSubmitThumbnail(scale_mode, socketClient, buffer, listener);
		} else {
			connectSocket(new ShakeHandListener() {

				@Override
				public void onOneHands(int status_code, String error_msg) {
					postError(listener, status_code, error_msg);
				}

				@Override
				public void onTwoHands(SocketClient client, int status_code, String error_msg) {
					if (status_code == ErrorCode.Success.getValue()) {
						doSubmitThumbnail(scale_mode, client, buffer, listener);
					} else {
						spUtil.remove("extra_ip");
						spUtil.remove("extra_port");
						postError(listener, status_code, error_msg);
					}
				}
			});
		}
	}

	private void doSubmitThumbnail(final int scale_mode, SocketClient client, final ByteBuffer buffer, ThumbnailListener listener) {
		String userScaleModels = spUtil.getValue("userScaleModels", "");
		ArrayList<Integer> models = ThumbnailUtils.parseScaleModels(userScaleModels);
		Map<Integer, ScaleModel> mapModels = ThumbnailUtils.toScaleModelMap(models);
		// The allowed scale modes come from stored preferences; a null or empty map gives
		// SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL, an unknown mode
		// SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.
		if (mapModels != null && mapModels.size() > 0) {
			if (mapModels.containsKey(scale_mode)) {
				// The client becomes the shared socket only when the mode is accepted, so on a
				// rejected mode a freshly connected client is not kept.
				socketClient = client;
				socketClient.write(buffer);
				socketClient.startTask(new ReceiveDataHandler(context, socketClient));
			} else {
				postError(listener, ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
			}
		} else {
			postError(listener, ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
		}
	}

	/**
	 * get the local thumbnail by filePath and scale mode
	 */
	public void getLocalThumbnail(String filePath, final int scale_mode, final LocalThumbnailListener listener) {
		BTPFileResponse response = FileHelper.getFileInfo(filePath);
		if (!response.isExists()) {
			postError(listener, ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), filePath + ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_NOT_EXIST));
			return;
		}
		String userScaleModels = spUtil.getValue("userScaleModels", "");
		ArrayList<Integer> models = ThumbnailUtils.parseScaleModels(userScaleModels);
		Map<Integer, ScaleModel> mapModels = ThumbnailUtils.toScaleModelMap(models);
		if (mapModels != null && mapModels.size() > 0) {
			if (mapModels.containsKey(scale_mode)) {
				ScaleModel sm = mapModels.get(scale_mode);
				// The cached name is built from the path, mode and the model's width and height,
				// the same way the other overload builds the name it passes to ThumbnailTask.
				String filename = ThumbnailUtils.buildThumbnailName(filePath, scale_mode, sm.getWidth(), sm.getHeight());
				File thumbnail = BmobPro.getInstance(context).getThumbnail(filename);
				if (thumbnail.exists()) {
					// Called directly on the calling thread, while the error paths are posted to
					// the main looper.
					listener.onSuccess(thumbnail.getAbsolutePath());
				} else {
					// No cached file yet, so the thumbnail is generated locally from the
					// configured width and height.
					getLocalThumbnail(filePath, scale_mode, sm.getWidth(), sm.getHeight(), listener);
				}
			} else {
				postError(listener, ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
			}
		} else {
			postError(listener, ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
		}
	}

	/**
	 * get the local thumbnail by filePath, scale mode, width and height
	 */
	public void getLocalThumbnail(String filePath, int scale_mode, int width, int height, LocalThumbnailListener listener) {
		String thumbnailName = ThumbnailUtils.buildThumbnailName(filePath, scale_mode, width, height);
		new ThumbnailTask(filePath, listener).setScale(scale_mode, width, height).start(context, thumbnailName);
	}

	public void postResponse(Runnable runnable) {
		// Each post creates a Handler bound to the main looper, so callbacks run on the main
		// thread in the order they were posted.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}

	public void postError(final BaseListener listener, final int status_code, final String error_msg) {
		postResponse(new Runnable() {

			@Override
			public void run() {
				// A null listener is silently skipped rather than failing.
				if (listener != null) {
					listener.onError(status_code, error_msg);
				}
			}
		});
	}

	public void postUploadSuccess(final UploadListener listener, final String fileName, final String url) {
		postResponse(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					// Upload success reports progress 100 before onSuccess, while
					// postDownloadSuccess calls onSuccess first.
					listener.onProgress(100);
					listener.onSuccess(fileName, url);
				}
			}
		});
	}

	public void postDownloadSuccess(final DownloadListener listener, final String localPath) {
		postResponse(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onSuccess(localPath);
					listener.onProgress(100);
				}
			}
		});
	}

}
