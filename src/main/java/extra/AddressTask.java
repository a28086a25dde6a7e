/*
 * Probes the address in the last request set by timing three TCP connects, each cut off after 3000
 * ms, and reports them through RequestManager.sendPing on the request's channel. Each probe adds a
 * PingEntry with the network ip and its time in milliseconds, or -1 when it failed. The PingInfo
 * carries the average over the connects that succeeded. The instance is shared, so setRequest must
 * run before run, and a later setRequest replaces the request for the next run.
 */
package extra;

import android.content.Context;

import bean.PingEntry;
import bean.PingInfo;

import com.bmob.btp.callback.CommandListener;
import com.bmob.utils.BmobLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import model.AddressInfo;

import p.RequestManager;

/**
 * Times TCP connects to its request's address and sends the report to the server.
 */
public class AddressTask implements Runnable {

    private static final int PROBES = 3;
    private static AddressTask instance;
    private AddressRequest request;

    public static synchronized AddressTask getInstance(Context context) {
        if (instance == null) {
            instance = new AddressTask();
        }
        return instance;
    }

    public void setRequest(AddressRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // Copied to a local so that a setRequest during the probes can't change the request this
        // run reports on.
        AddressRequest request = this.request;
        AddressInfo info = request.getInfo();
        List<PingEntry> entries = new ArrayList<>();
        long total = 0;
        int connected = 0;
        for (int i = 0; i < PROBES; i++) {
            long time = -1;
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(info.getIp(), Integer.parseInt(info.getPort())), 3000);
                // Nanoseconds divided by 1,000,000 give milliseconds; for example, 12,400,000 ns
                // gives 12.
                time = (System.nanoTime() - start) / 1000000;
                total += time;
                connected++;
            } catch (IOException | NumberFormatException e) {
            }
            entries.add(new PingEntry(request.getNetworkIp(), time));
        }
        // Times 10, -1 and 20 give total 30 over 2 connects, so 15; if all three fail, -1.
        PingInfo ping = new PingInfo(info.getId(), info.getIp(), info.getPort(), connected > 0 ? total / connected : -1);
        RequestManager.getInstance(request.getContext()).sendPing(request.getChannel(), ping, entries, new CommandListener() {

            @Override
            public void onSuccess(String result) {
                BmobLog.i("ping report answered: " + result);
            }

            @Override
            public void onError(int errorcode, String error) {
                BmobLog.i("ping report refused: " + errorcode);
            }
        });
    }
}
