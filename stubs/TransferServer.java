/*
 * Stand-in for the real transfer server, which can't be had here. A small working server for the
 * library's wire protocol (see README): it checks the app key and the token, stores uploads, serves
 * downloads block by block (gzip when set), scales stored images with javax.imageio, and answers the
 * user settings, its own addresses, the client's network ip and ping reports.
 *
 * Start: java stubs/TransferServer.java PORT DIR APPKEY, with settings as -Dtransfer.NAME=value
 * (host, fileLimit, dns, scaleModels, blockSize, gzip, dropAfterBlocks); the tests start it
 * in-process on port 0.
 */

package stubs;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class TransferServer implements Closeable {

    static final int SHAKE_ONE = 1, SHAKE_TWO = 2, UPLOAD = 3, DOWNLOAD = 4, ADDRESSES = 5, BUSI_DATA = 6;
    static final int OK = 0, BAD_APP_KEY = 1, BAD_TOKEN = 2, NO_SUCH_FILE = 3, BAD_REQUEST = 4;
    /** acknowledgement types of a download, as the library's TransferType */
    static final int START = 0;

    public String host = System.getProperty("transfer.host", "127.0.0.1");
    public long fileLimit = Long.getLong("transfer.fileLimit", 10 << 20);
    public String dns = System.getProperty("transfer.dns", host);
    /** mode, width, height triples */
    public String scaleModels = System.getProperty("transfer.scaleModels", "[[1,100,100],[2,300,200]]");
    /** bytes of a block before gzip; a frame stays under 32 KiB */
    public int blockSize = Integer.getInteger("transfer.blockSize", 8192);
    public boolean gzip = Boolean.getBoolean("transfer.gzip");
    /** closes a download's connection after this many blocks, to cut it off; 0: never */
    public int dropAfterBlocks = Integer.getInteger("transfer.dropAfterBlocks", 0);
    /** the ping reports received */
    public final List<String> pings = new CopyOnWriteArrayList<>();

    private final File dir;
    private final String appKey;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public TransferServer(int port, File dir, String appKey) throws IOException {
        this.dir = dir;
        this.appKey = appKey;
        dir.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    public static void main(String[] args) throws Exception {
        TransferServer server = new TransferServer(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
        System.out.println("transfer server on " + server.host + ":" + server.getPort() + ", files in " + args[1]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public TransferServer start() {
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    clients.add(socket);
                    daemon(new Session(socket));
                }
            } catch (IOException closed) {
            }
        });
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : clients) {
            socket.close();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** a field of a flat JSON object, unquoted, or null */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : m.group(2);
    }

    static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** mode to width and height, from the scale models' numbers */
    int[] scaleModel(int mode) {
        String[] numbers = scaleModels.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i + 2 < numbers.length; i += 3) {
            if (Integer.parseInt(numbers[i]) == mode) {
                return new int[] {Integer.parseInt(numbers[i + 1]), Integer.parseInt(numbers[i + 2])};
            }
        }
        return null;
    }

    String url(String name) {
        return "btp://" + host + ":" + getPort() + "/" + name;
    }

    /** one connection: reads frames [length u16][id u16][type u8][body] and answers each in turn */
    private class Session implements Runnable {
        private final Socket socket;
        private DataOutputStream out;
        private String token;
        private boolean trusted;
        private File uploadPart;
        private String uploadName;
        private long uploadSize;
        private OutputStream upload;
        private File download;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    int id = ((frame[0] & 0xff) << 8) | (frame[1] & 0xff);
                    handle(id, frame[2], Arrays.copyOfRange(frame, 3, frame.length));
                }
            } catch (Exception ended) {
            } finally {
                clients.remove(socket);
                closeUpload();
            }
        }

        void answer(int id, int type, int status, byte[]... parts) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(status >> 8);
            body.write(status);
            for (byte[] part : parts) {
                body.write(part);
            }
            out.writeShort(3 + body.size());
            out.writeShort(id);
            out.writeByte(type);
            body.writeTo(out);
            out.flush();
        }

        /** an error answer: the status and one 0 byte, where the library reads a sub type */
        void error(int id, int type, int status) throws IOException {
            answer(id, type, status, new byte[1]);
        }

        void handle(int id, int type, byte[] body) throws Exception {
            if (type == SHAKE_ONE) {
                if (!md5(appKey).equals(field(decrypt(body), "key"))) {
                    answer(id, type, BAD_APP_KEY);
                    return;
                }
                token = UUID.randomUUID().toString();
                answer(id, type, OK, token.getBytes(StandardCharsets.UTF_8));
            } else if (type == SHAKE_TWO) {
                trusted = token != null && token.equals(field(decrypt(body), "token"));
                answer(id, type, trusted ? OK : BAD_TOKEN);
            } else if (!trusted) {
                error(id, type, BAD_TOKEN);
            } else if (type == UPLOAD) {
                upload(id, body);
            } else if (type == DOWNLOAD) {
                download(id, body);
            } else if (type == ADDRESSES) {
                String address = "{\"id\":%d,\"type\":%d,\"ip\":\"" + host + "\",\"port\":\"" + getPort() + "\"}";
                answer(id, type, OK, ("[" + String.format(address, 1, 0) + "," + String.format(address, 2, 1) + "]").getBytes(StandardCharsets.UTF_8));
            } else if (type == BUSI_DATA) {
                busiData(id, ((body[0] & 0xff) << 8) | (body[1] & 0xff), new String(body, 2, body.length - 2, StandardCharsets.UTF_8));
            } else {
                error(id, type, BAD_REQUEST);
            }
        }

        /** a handshake body: [cipher u8][key 16][AES(params)] */
        String decrypt(byte[] body) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(body, 1, 16, "AES"));
            return new String(cipher.doFinal(body, 17, body.length - 17), StandardCharsets.UTF_8);
        }

        /** [0][UploadFile JSON] opens the file, [1][bytes] adds to it; a whole file is stored under its name */
        void upload(int id, byte[] body) throws Exception {
            if (body[0] == 0) {
                String json = new String(body, 1, body.length - 1, StandardCharsets.UTF_8);
                closeUpload();
                uploadName = new File(field(json, "fileName")).getName();
                uploadSize = Long.parseLong(field(json, "fileSize"));
                if (uploadSize > fileLimit) {
                    error(id, UPLOAD, BAD_REQUEST);
                    return;
                }
                uploadPart = File.createTempFile("upload", ".part", dir);
                upload = new FileOutputStream(uploadPart);
                answer(id, UPLOAD, OK, new byte[1], ("{\"blockSize\":" + blockSize + "}").getBytes(StandardCharsets.UTF_8));
            } else if (upload == null) {
                error(id, UPLOAD, BAD_REQUEST);
                return;
            } else {
                upload.write(body, 1, body.length - 1);
            }
            if (uploadPart.length() >= uploadSize) {
                upload.close();
                upload = null;
                Files.move(uploadPart.toPath(), new File(dir, uploadName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                answer(id, UPLOAD, OK, new byte[] {1}, ("{\"fileName\":\"" + uploadName + "\",\"url\":\"" + url(uploadName) + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        }

        void closeUpload() {
            try {
                if (upload != null) {
                    upload.close();
                    uploadPart.delete();
                    upload = null;
                }
            } catch (IOException e) {
            }
        }

        /** [0][DownloadFile JSON] answers the header; [1][type u8][offset u32] with START sends the blocks from offset on */
        void download(int id, byte[] body) throws Exception {
            if (body[0] == 0) {
                String name = field(new String(body, 1, body.length - 1, StandardCharsets.UTF_8), "fileName");
                download = new File(dir, new File(String.valueOf(name)).getName());
                if (!download.isFile()) {
                    error(id, DOWNLOAD, NO_SUCH_FILE);
                    return;
                }
                long blocks = (download.length() + blockSize - 1) / blockSize;
                String header = String.format("{\"fileId\":%d,\"fileSize\":%d,\"blockSize\":%d,\"blocks\":%d,\"idWidth\":%d,\"gzip\":%d}",
                        download.getName().hashCode() & 0x7fffffff, download.length(), blockSize, blocks, blocks > 0xffff ? 1 : 0, gzip ? 1 : 0);
                answer(id, DOWNLOAD, OK, new byte[1], header.getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteBuffer ack = ByteBuffer.wrap(body, 1, 5);
            if (ack.get() != START || download == null) {
                return;
            }
            long blocks = (download.length() + blockSize - 1) / blockSize;
            int sent = 0;
            try (RandomAccessFile file = new RandomAccessFile(download, "r")) {
                for (int block = ack.getInt(); block < blocks; block++) {
                    byte[] data = new byte[(int) Math.min(blockSize, download.length() - (long) block * blockSize)];
                    file.seek((long) block * blockSize);
                    file.readFully(data);
                    if (gzip) {
                        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                        try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
                            zip.write(data);
                        }
                        data = zipped.toByteArray();
                    }
                    byte[] blockId = blocks > 0xffff ? ByteBuffer.allocate(4).putInt(block).array() : new byte[] {(byte) (block >> 8), (byte) block};
                    answer(id, DOWNLOAD, OK, new byte[] {1}, blockId, data);
                    if (++sent == dropAfterBlocks) {
                        socket.close();
                        return;
                    }
                }
            }
        }

        /** [sub u16][body]: 0 settings, 1 a thumbnail, 2 a ping report, 3 the client's ip */
        void busiData(int id, int sub, String text) throws Exception {
            byte[] head = {(byte) (sub >> 8), (byte) sub};
            String answer;
            if (sub == 0) {
                answer = String.format("{\"fileLimit\":%d,\"dns\":\"%s\",\"scaleModels\":\"%s\"}", fileLimit, dns, scaleModels);
            } else if (sub == 1) {
                int[] size = scaleModel(Integer.parseInt(String.valueOf(field(text, "mode"))));
                File file = new File(dir, new File(String.valueOf(field(text, "fileName"))).getName());
                if (!file.isFile()) {
                    answer(id, BUSI_DATA, NO_SUCH_FILE, head);
                    return;
                }
                BufferedImage image = ImageIO.read(file);
                if (size == null || image == null) {
                    answer(id, BUSI_DATA, BAD_REQUEST, head);
                    return;
                }
                String name = "thumbnail_" + field(text, "mode") + "_" + file.getName();
                double scale = Math.min(1, Math.min((double) size[0] / image.getWidth(), (double) size[1] / image.getHeight()));
                int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
                int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
                BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                thumbnail.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
                String format = name.toLowerCase().endsWith(".png") ? "png" : "jpg";
                ImageIO.write(thumbnail, format, new File(dir, name));
                answer = "{\"fileName\":\"" + name + "\",\"url\":\"" + url(name) + "\"}";
            } else if (sub == 2) {
                pings.add(text);
                answer = "{\"received\":" + pings.size() + "}";
            } else if (sub == 3) {
                answer = socket.getInetAddress().getHostAddress();
            } else {
                answer(id, BUSI_DATA, BAD_REQUEST, head);
                return;
            }
            answer(id, BUSI_DATA, OK, head, answer.getBytes(StandardCharsets.UTF_8));
        }
    }
}
