/*
 * Keeps one process-wide registry of pending transfer requests keyed by a running id, and builds
 * the wire message for each kind of command. The commands are the two handshake steps, upload,
 * download, address tracking, business data, thumbnails, generic commands and pings. Each builder
 * first bumps the static requestCounter. It then uses that value both as the map key and as the
 * short command id, and stores the encoded packet through createRequest, either alone or in a Map
 * beside its bean. The second handshake needs the ShakeResult of the first. sendCommand and
 * sendPing also write straight to an open channel.
 */
package p;

import android.content.Context;

import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.IListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import bean.DownloadFile;
import bean.PingData;
import bean.PingEntry;
import bean.PingInfo;
import bean.ShakeOneParams;
import bean.ShakeResult;
import bean.ShakeTwoParams;
import bean.ThumbnailInfo;
import bean.UploadFile;
import prefs.SpUtil;
import o.Packet;
import db.TransferDatabase;
import message.OutboundMessage;
import net.Channel;
import protocol.AppInfo;
import protocol.KeyEncoder;
import protocol.PacketBuilder;
import types.CommandType;
import types.FileTypes;
import constant.TransferType;
import util.CommandBytes;
import util.DeviceInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RequestManager
{

    private static Object lock = new Object();
    /**
     * volatile so a thread that skips the lock in getInstance sees a fully set-up manager.
     */
    private static volatile RequestManager instance = null;
    /**
     * Shared by all builders and bumped before each request, so ids start at 1. Cast to short for
     * the command id, it wraps after 32767 (32768 becomes -32768), while the map key keeps the
     * full int.
     */
    private static int requestCounter = 0;
    private ConcurrentHashMap<Integer, TransferRequest> requests;
    private Context context;


    /**
     * Only the context from the first call is kept; later calls get the same manager whatever
     * context they pass.
     */
    public static RequestManager getInstance(Context appContext)
    {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from building two managers.
        if(instance == null)
            synchronized(lock)
            {
                if(instance == null)
                {
                    RequestManager manager = new RequestManager();
                    manager.context = appContext;
                    manager.requests = new ConcurrentHashMap<>();
                    // The manager's fields are set before it is published, so no reader sees it
                    // half built.
                    instance = manager;
                }
            }
        return instance;
    }

    /**
     * Nothing else in this class removes entries, so finished requests stay in the map until this
     * is called.
     */
    public final void removeRequest(int requestId)
    {
        requests.remove(Integer.valueOf(requestId));
    }

    /**
     * Registers a request under the current requestCounter, which the caller must already have
     * bumped. If that id is already present, the existing request is returned and the new data and
     * listener are dropped. If building throws, null is returned.
     */
    private TransferRequest createRequest(boolean flag, CommandType type, Object data, IListener listener)
    {
        TransferRequest request = requests.get(requestCounter);
        if(request == null)
            try
            {
                TransferRequest newRequest = new TransferRequest(requestCounter, type, data, listener);
                // flag true sets the flags to STATUS_NONE.
                if(flag)
                    newRequest.setFlags(TransferStatus.STATUS_NONE);
                synchronized(requests)
                {
                    requests.put(Integer.valueOf(requestCounter), newRequest);
                }
                return newRequest;
            }
            catch(Exception exception) { }
        return request;
    }

    //根据Id找请求
    public final TransferRequest findRequestById(int requestId)
    {
        TransferRequest request = null;
        // Returns null when the map is empty or no entry matches; each stored request's own id is
        // compared, not the map key.
        if(requests != null)
        {
        	 if(requests.size() > 0)
             {
                 for(Iterator i = requests.entrySet().iterator(); i.hasNext();)
                 {
                     Map.Entry entry = (Map.Entry)i.next();
                     TransferRequest request1 = (TransferRequest)entry.getValue();
                     if(request1.getRequestId() == requestId)
                     {
                         request = request1;
                         break;
                     }
                 }

             }
        }
       
        return request;
    }

    //根据本地文件名称和文件大小，查询出是否存在该任务请求-上传
    public final TransferRequest getUploadRequest(String fileName, long fileLength)
    {
    	 TransferRequest request = null;
    	 // Logs every pending request and returns the first upload whose UploadFile matches both
    	 // name and size, or null.
    	 if(requests != null&&requests.size() > 0)
         {
             for(Iterator i = requests.entrySet().iterator(); i.hasNext();)
             {
                 Map.Entry entry = (Map.Entry)i.next();
                 BmobLog.i(RequestManager.class,"getUploadRequest:"+entry.getKey()+"------------------"+entry.getValue());//打印出所有的任务信息
                 TransferRequest request1 = (TransferRequest)entry.getValue();
                 if(request1.getType() == CommandType.UpLoad)
                 {
                     // Upload requests always store a Map with "file" and "packet", so this cast
                     // holds for them.
                     Map map = (Map)request1.getData();
                     UploadFile file = (UploadFile)map.get("file");
                     if(file!=null&&fileName.equals(file.getFileName())&&fileLength==file.getFileSize())
                     {
	                    return request1;
                    }
                 }
             }

         }
        return request;
    }

    //根据文件名称查找下载任务
    public final TransferRequest findDownloadRequest(String file)
    {
    	TransferRequest request = null;
       // Logs every pending request and returns the first download whose stored DownloadFile
       // matches the given name, or null.
       if(requests != null&&requests.size() > 0)
       {
           for(Iterator i = requests.entrySet().iterator(); i.hasNext();)
           {
               Map.Entry entry = (Map.Entry)i.next();
               BmobLog.i(RequestManager.class,"getDownloadRequest:"+entry.getKey()+"------------------"+entry.getValue());//打印出所有的任务信息
               TransferRequest request1 = (TransferRequest)entry.getValue();
               if(request1.getType() == CommandType.Download)
               {
                   Map map = (Map)request1.getData();
                   DownloadFile fileBuilder = (DownloadFile)map.get("file");
                   if(fileBuilder!=null&&file==fileBuilder.getFileName())
                   {
	                  return request1;
                  }
               }
           }

       }
      return request;
    }


    //第一次握手
    public final TransferRequest createShakeOneRequest(ShakeHandListener listener)
    {
        // The id must be bumped before createRequest, which keys the request by the current
        // counter value.
        requestCounter++;
        BmobLog.i("createShakeOneRequest---->ID="+requestCounter);
        // The data here is the packet object itself, not a Map.
        return createRequest(false, CommandType.ShakeHands_One, createOneParams(requestCounter), listener);
    }

    //第二次握手
    public final TransferRequest createShakeTwoRequest(ShakeResult shakeResult,ShakeHandListener listener)
    {
        requestCounter++;
        // The token inside shakeResult comes from the reply to the first handshake, so this must
        // run after that handshake completes.
        return createRequest(false, CommandType.ShakeHands_Two, createTwoSendData(requestCounter,shakeResult), listener);
    }
    
    /**
     * Builds the second handshake body from the token, DeviceInfo's version and IP address, a
     * fixed user state "1" and a device flag "0". It wraps the body in a ShakeHands_Two Packet and
     * returns the OutboundMessage's packet.
     */
    private Object createTwoSendData(int commandId,ShakeResult shakeResult){
    	BmobLog.i("createTwoSendData -->commandId = "+commandId);
		String ver = DeviceInfo.getVersion(this.context);
		String udid = DeviceInfo.getIpAddress(true);
		String token = shakeResult.getToken();
		String userState = 1+"";
		String deviceFlag = 0+"";
		ShakeTwoParams twoParams = new ShakeTwoParams(token,userState,deviceFlag,udid,ver);
		byte[] twoParamsBytes = twoParams.toBytes();
		Packet packet = PacketBuilder.createShakeTwoPacket(twoParamsBytes,(short) commandId, (byte) CommandType.ShakeHands_Two.getValue(), (byte) 1);
		OutboundMessage message = new OutboundMessage((short) commandId, CommandType.ShakeHands_Two, packet.toBytes());
    	return message.getPacket();
    }


    
    public final TransferRequest requestUpload(String filePath, UploadListener listener)
    {
        requestCounter++;
        int commandId = requestCounter;
        Map map = new HashMap();

        File file = new File(filePath);
        // File.length returns 0 for a missing file, so such a path still yields a request, with
        // size 0.
        long fileSize = file.length();
        
        FileTypes.Info fileInfo = FileTypes.getFileInfo(filePath);
        // An unrecognised file gets type 0.
        int fileType = fileInfo==null?0:fileInfo.type;
		
		//得到文件名称
        TransferDatabase fileDb = TransferDatabase.getInstance(this.context);//初始化文件数据存储处理类
        // A name stored for this path is reused; a new one is generated only when none exists.
        String cacheName = fileDb.getFileName(filePath);
        if(cacheName==null){//在文件名称为空的情况下，则自动生成一个文件名称
        	//以下处理逻辑：以fileName.length=36为例，8-4-4-4-12，需要分为5段（0，8），（9,13），（14，18），（19，23），（24，36）
        	UUID u = UUID.randomUUID();
        	String fileName = u.toString();
        	// Gives 32 hex characters, e.g. 1b4e28ba-2fa1-11d2-883f-0016d3cca427 becomes
        	// 1b4e28ba2fa111d2883f0016d3cca427.
        	fileName = fileName.substring(0, 8)+fileName.substring(9, 13)+fileName.substring(14, 18)+fileName.substring(19, 23)+fileName.substring(24);
    		String ext = FileTypes.getExtension(fileType);
			// An extension is appended only when a non-empty one exists, as in name.jpg.
			if (ext != null && !ext.equals("")) {
				fileName = fileName + "." + ext;
			}
			cacheName = fileName;
        }
        
        BmobLog.i("RequestUpload -->fileSize = "+fileSize+",fileType = "+fileType+",fileName = "+cacheName);
        
        UploadFile fileBuilder = new UploadFile(cacheName, fileSize, fileType,filePath);

        byte[] bts = fileBuilder.toBytes();

        // One extra leading byte holds the flag, so the serialised file starts at index 1.
        byte[] bts2 = new byte[bts.length + 1];

        bts2[0] = 0;// flag

        for (int i = 0; i < bts.length; i++) {
            bts2[i + 1] = bts[i];
        }

        //创建命令数据包
        OutboundMessage message = new OutboundMessage((short) commandId, CommandType.UpLoad, bts2);

        BmobLog.i("RequestUpload -->commandId = "+message.getCommandId());
        
        // Keeping the UploadFile lets getUploadRequest match this request later by name and size.
        map.put("file", fileBuilder);
        map.put("packet", message.getPacket());

        //创建一个上传请求
        return createRequest(true, CommandType.UpLoad, map, listener);
    }

    public final TransferRequest requestDownload(String fileName, DownloadListener listener)
    {
        requestCounter++;
        Map map = new HashMap();
        // The type flag and file id are both looked up by file name in the TransferDatabase.
        int typeFlag = TransferDatabase.getInstance(this.context).getTypeFlag(fileName);
        byte tf = 0;
        // Any positive stored type flag marks the download FLAGGED; zero or a negative value
        // leaves it 0.
        if(typeFlag>0){
        		tf = TransferType.FLAGGED;
        }
        int fileId = TransferDatabase.getInstance(this.context).getFileId(fileName);
        DownloadFile fileBuilder = new DownloadFile(fileName, fileId);
        fileBuilder.setType(tf);
        
        byte fileBytes[] = fileBuilder.toBytes();
        // Same layout as an upload: a zero flag byte, then the DownloadFile bytes.
        byte packetBytes[] = new byte[1 + fileBytes.length];
        packetBytes[0] = 0;//flag
        for (int k = 0; k < fileBytes.length; k++) {
            packetBytes[k + 1] = fileBytes[k];
        }
        //创建命令数据
        OutboundMessage message = new OutboundMessage((short) requestCounter, CommandType.Download, packetBytes);
        map.put("file", fileBuilder);
        map.put("packet", message.getPacket());
        //创建一个下载请求
        return createRequest(true, CommandType.Download, map, listener);
    }

    public final TransferRequest requestExtraAddressTracker()
    {
        requestCounter++;
        CommandType type = CommandType.Extra_Address_Tracker;
        int commandId = requestCounter;
     
        Map map = new HashMap();
        // Sends no body and registers no listener.
        OutboundMessage message = new OutboundMessage((short) commandId, type, null);
        map.put("packet", message.getPacket());
        return createRequest(true, type, map, null);
    }

    public final TransferRequest requestBusiData()
    {
        requestCounter++;
        CommandType type = CommandType.GetBusiData;
     
        Map map = new HashMap();
        // The two bytes from CommandBytes.encode select the sub-command within GetBusiData: 0
        // here, 1 for thumbnails, 2 for ping and 3 for sendCommand.
        byte[] bts = CommandBytes.encode(0);
        OutboundMessage message = new OutboundMessage((short) requestCounter, type, bts);
        map.put("packet", message.getPacket());
        return createRequest(false, type, map, null);
    }

    //获取缩略图
    public final TransferRequest requestThumbnail(String fileKey, int commandType, ThumbnailListener listener)
    {
        requestCounter++;
        CommandType type = CommandType.GetBusiData;
        int commandId  = requestCounter;
        Map map = new HashMap();
        ThumbnailInfo fileBuilder = new ThumbnailInfo(fileKey, commandType);
        byte bts[] = fileBuilder.toBytes();
        // Two selector bytes come first, then the ThumbnailInfo bytes; a 30-byte info gives a
        // 32-byte body.
        byte packetBytes[] = new byte[2 + bts.length];
        byte second[] = CommandBytes.encode(1);
        packetBytes[0] = second[0];
        packetBytes[1] = second[1];
        for (int i = 0; i < bts.length; i++) {
			packetBytes[i + 2] = bts[i];
		}
        OutboundMessage message = new OutboundMessage((short) commandId, type, packetBytes);
        // The request type is GetBusiData, so the upload and download searches always skip it.
        map.put("thumbnail", fileBuilder);
        map.put("packet", message.getPacket());
        return createRequest(false, type, map, listener);
    }

    //ShakeHandOne 创建第一次握手
    private Object createOneParams(int commandId)
    {
    	String key = "";
		// The app key is read from preferences and encoded. Any failure is swallowed and the
		// handshake is still built with key left as initialised.
		try {
			SpUtil config = new SpUtil(this.context);
			String appid = config.getValue("appkey", "");
			key = new KeyEncoder().encode(appid);
		} catch (Exception e2) {

		}

		String ver = DeviceInfo.getVersion(this.context);
		String udid = DeviceInfo.getIpAddress(true);
		String appSign = AppInfo.getAppSign(this.context);
		int platform = 0;
		// Platform is 1 when checkPlatform reports true, otherwise 2.
		if(AppInfo.checkPlatform(this.context)){//获取平台信息
			 platform = 1;
		}else{
			 platform = 2;
		}
		// 64 random bits from a fresh UUID serve as this handshake's bid.
		long bid = UUID.randomUUID().getLeastSignificantBits();// 生成唯一标识ID
		BmobLog.i("createOneParams --> ver = "+ver+",ip = "+udid+",appSign"+appSign+",mode = "+platform+",bid = "+bid);
		ShakeOneParams oneParams = new ShakeOneParams(bid, key, ver, udid, appSign,platform);
		byte[] oneParamsBytes = oneParams.toBytes();
		// The body is wrapped in a ShakeHands_One Packet, then in an OutboundMessage, whose packet
		// becomes the request's data directly.
		Packet packet = PacketBuilder.createShakeOnePacket(oneParamsBytes,(short) commandId, (byte) CommandType.ShakeHands_One.getValue(), (byte) 1);
		OutboundMessage message = new OutboundMessage((short) commandId, CommandType.ShakeHands_One, packet.toBytes());
		return message.getPacket();
    }
    
    //发送通用命令
    public final void sendCommand(Channel channel,CommandListener  listener){
    	// When the channel is null or closed nothing happens, and no id is used.
    	if(channel!=null&&channel.isOpen()){
	        requestCounter++;
	        byte second[] = CommandBytes.encode(3);
			OutboundMessage message = new OutboundMessage((short) requestCounter, CommandType.GetBusiData, second);
			// The data here is the packet itself, so it is cast straight to ByteBuffer and written
			// at once; the request stays registered for its listener.
			channel.write((ByteBuffer) createRequest(false, CommandType.GetBusiData, message.getPacket(), listener).getData());
    	}
    }
    
    public final void sendPing(Channel channel,PingInfo ping,List<PingEntry> list,CommandListener  listener){
    	if(channel!=null&&channel.isOpen()){
	        requestCounter++;
	        Map map = new HashMap();
	        // The entry count comes from list.size(), so list must not be null.
	        PingData pingData  = new PingData(ping.getId(),ping.getAddress(),ping.getPort(),ping.getTime(),list.size(),list);
			byte[] pingBytes = pingData.toBytes();
	        byte first[] = new byte[2 + pingBytes.length];
			byte second[] = CommandBytes.encode(2);
			first[0] = second[0];
			first[1] = second[1];
			for (int j = 0; j < pingBytes.length; j++) {
				first[j + 2] = pingBytes[j];
			}
			OutboundMessage message = new OutboundMessage((short) requestCounter, CommandType.GetBusiData, first);
			map.put("ping", ping);
			map.put("packet", message.getPacket());
			// The data is a Map here, so the packet is taken from its "packet" entry before
			// writing.
			channel.write((ByteBuffer) ((Map) createRequest(false, CommandType.GetBusiData, map, listener).getData()).get("packet"));
    	}
    }

}
