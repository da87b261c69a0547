/*
 * Gathers network diagnostics for a host and extracts zip archives, returning hand-built JSON
 * strings or a boolean. getFullDiagnosticReport runs several collectors in order on a shared pool:
 * network status, local interfaces, DNS lookup, a socket connect test and the DNS-server label. It
 * waits at most ten seconds for the combined object. Each collector catches its own exceptions and
 * returns a JSON fragment, often an error object, so one failing step does not stop the report.
 * setAppContext must be called before the Android service lookups can contribute; while the
 * context is null those parts report an error or fall back.
 */
package com.cocos.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 原生工具类
 */
public class NativeUtils {
    
    /**
     * Set by setAppContext and read by the collectors that query ConnectivityManager, WifiManager
     * and TelephonyManager, each of which checks it for null before use.
     */
    private static Context appContext;
    /**
     * Three workers shared by every getFullDiagnosticReport call; a task whose caller has timed
     * out keeps running on its worker until its own steps finish.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * 转义 JSON 字符串中的特殊字符
     */
    private static String escapeJson(String str) {
        // Null gives an empty string, so callers can pass exception messages, which may be null,
        // straight in.
        if (str == null) return "";
        // Backslashes are replaced first; doing it later would double the backslashes just added
        // before quotes and control characters. Example: the three characters a, quote, b become
        // a\"b.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
    
    /**
     * 获取系统 DNS 服务器
     */
    private static String getDnsServers() {
        try {
            // The list receives at most one fixed label rather than server addresses, so the
            // result is always a JSON array of a single string.
            java.util.List<String> dnsList = new java.util.ArrayList<>();
            
            if (appContext != null) {
                try {
                    // Any exception in this block, including from a null ConnectivityManager, is
                    // swallowed and leaves the list empty, which selects the fallback label below.
                    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    
                    if (activeNetwork != null) {
                        dnsList.add("系统默认");
                    }
                } catch (Exception e) {
                }
            }
            
            if (dnsList.isEmpty()) {
                dnsList.add("无法获取");
            }
            
            // Each item is escaped, quoted and followed by a comma except the last, giving for
            // example ["x"] for one item.
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < dnsList.size(); i++) {
                json.append("\"").append(escapeJson(dnsList.get(i))).append("\"");
                if (i < dnsList.size() - 1) {
                    json.append(",");
                }
            }
            json.append("]");
            return json.toString();
        } catch (Exception e) {
            // Even on failure the value stays a JSON array, so the dnsServers field keeps one type
            // in the report.
            return "[\"error: " + escapeJson(e.getMessage()) + "\"]";
        }
    }
    
    /**
     * 获取完整的诊断报告 (带超时控制)
     * 返回所有诊断信息的 JSON 格式结果
     */
    public static String getFullDiagnosticReport(String host) {
        Log.d("NetworkDiagnostics", "开始收集完整诊断报告...");
        
        // The whole report runs as one pooled task so the caller's wait can be bounded; its steps
        // run one after another, and the DNS lookup and connectivity test each resolve the host on
        // their own.
        Future<String> future = executorService.submit(() -> {
            try {
                // Taken before any step runs, so the timestamp marks the start of collection in
                // epoch milliseconds.
                long startTime = System.currentTimeMillis();
                
                String networkStatus = getNetworkStatus();
                String localInfo = getLocalNetworkInfo();
                
                Log.d("NetworkDiagnostics", "执行 DNS 查询...");
                String dnsResult = performDNSLookup(host);
                
                Log.d("NetworkDiagnostics", "执行连通性测试...");
                String connectivityResult = performConnectivityTest(host);
                
                String dnsServers = getDnsServers();
                
                Log.d("NetworkDiagnostics", "完整诊断报告收集完成");
                
                // Collector results are inserted verbatim as nested JSON values; success is true
                // whenever this task reaches the end, even if some fragments are error objects.
                StringBuilder result = new StringBuilder();
                result.append("{");
                result.append("\"timestamp\":").append(startTime).append(",");
                result.append("\"domain\":\"").append(host).append("\",");
                result.append("\"network\":").append(networkStatus).append(",");
                result.append("\"local\":").append(localInfo).append(",");
                result.append("\"dns\":").append(dnsResult).append(",");
                result.append("\"connectivity\":").append(connectivityResult).append(",");
                result.append("\"dnsServers\":").append(dnsServers).append(",");
                result.append("\"success\":true");
                result.append("}");
                
                return result.toString();
            } catch (Exception e) {
                // Each collector catches its own exceptions, so this path covers failures in the
                // surrounding assembly code.
                Log.e("NetworkDiagnostics", "收集诊断报告失败: " + e.getMessage(), e);
                return "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
            }
        });
        
        try {
            // Blocks the caller up to ten seconds; the connectivity test alone can use six of
            // them, two three-second connects, before DNS time is counted.
            return future.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            // Interruption and a task that threw also land here and are reported with the same
            // timeout message.
            Log.e("NetworkDiagnostics", "诊断报告收集超时: " + e.getMessage());
            return "{\"success\":false,\"error\":\"Diagnostic timeout\"}";
        }
    }
    
    /**
     * 获取本地网络信息
     */
    private static String getLocalNetworkInfo() {
        try {
            StringBuilder info = new StringBuilder("{");
            // Holds IPv4 addresses of every interface that is up and not loopback; IPv6 addresses
            // are skipped.
            java.util.List<String> localIPs = new java.util.ArrayList<>();
            
            try {
                // A failure anywhere in the enumeration is logged and keeps whatever addresses
                // were gathered so far, so localIPs may be partial or empty.
                java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    java.net.NetworkInterface networkInterface = interfaces.nextElement();
                    if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                        java.util.Enumeration<java.net.InetAddress> addresses = networkInterface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            java.net.InetAddress address = addresses.nextElement();
                            if (address instanceof java.net.Inet4Address) {
                                localIPs.add(address.getHostAddress());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("NetworkDiagnostics", "获取本地IP失败: " + e.getMessage());
            }
            
            info.append("\"localIPs\":[");
            for (int i = 0; i < localIPs.size(); i++) {
                // Dotted IPv4 text holds only digits and dots, so it is appended without escaping.
                info.append("\"").append(localIPs.get(i)).append("\"");
                if (i < localIPs.size() - 1) {
                    info.append(",");
                }
            }
            info.append("]");
            
            // WiFi details are added only with a context, WiFi enabled and connection info
            // present; otherwise the object holds just localIPs.
            if (appContext != null) {
                try {
                    android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) 
                        appContext.getSystemService(Context.WIFI_SERVICE);
                    
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            // The leading comma depends on localIPs always being written first.
                            info.append(",\"wifi\":{");
                            info.append("\"ssid\":\"").append(escapeJson(wifiInfo.getSSID())).append("\",");
                            info.append("\"bssid\":\"").append(escapeJson(wifiInfo.getBSSID())).append("\",");
                            // RSSI and link speed are ints and are appended unquoted.
                            info.append("\"rssi\":").append(wifiInfo.getRssi()).append(",");
                            info.append("\"linkSpeed\":").append(wifiInfo.getLinkSpeed());
                            info.append("}");
                        }
                    }
                } catch (Exception e) {
                    Log.w("NetworkDiagnostics", "获取WiFi信息失败: " + e.getMessage());
                }
            }
            
            info.append("}");
            return info.toString();
        } catch (Exception e) {
            // Failures still yield an object, so the local field stays an object in the report.
            return "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }
    
    /**
     * 解压 zip 文件到指定目录
     */
    public static boolean unzipFile(String zipFilePath, String targetPath) {
        // Declared outside the try so the catch block can close it after a failure.
        ZipInputStream zipInputStream = null;
        try {
            File targetDir = new File(targetPath);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            // Canonical form of the target, with symlinks and dot segments resolved, is the base
            // every entry is checked against.
            String basePath = new File(targetPath, "").getCanonicalPath();
            zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
            ZipEntry zipEntry;
            String entryName;
            int length;
            byte[] buffer = new byte[4 * 1024];

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                entryName = zipEntry.getName();

                // Entries with an empty name are skipped without writing anything.
                if (entryName.isEmpty()) {
                    zipInputStream.closeEntry();
                    continue;
                }

                File outFile = new File(targetPath, entryName);
                // An entry such as ../x resolves outside the base and aborts the whole extraction
                // with false; files written for earlier entries stay on disk.
                if (!isInsideDir(basePath, outFile)) {
                    zipInputStream.close();
                    throw new IOException("Entry is outside of the target dir: " + entryName);
                }

                if (!zipEntry.isDirectory()) {
                    // Parents are created because a file entry can appear before, or without, an
                    // entry for its directory.
                    File parent = outFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    // false overwrites any existing file instead of appending to it.
                    FileOutputStream out = new FileOutputStream(outFile, false);
                    try {
                        // read returns -1 at the end of the current entry rather than the archive,
                        // so this copies one entry in 4 KB chunks.
                        while ((length = zipInputStream.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        out.close();
                    }
                } else {
                    outFile.mkdirs();
                }

                zipInputStream.closeEntry();
            }

            zipInputStream.close();
            Log.d("CocosUnzip", "✅ unzip success: " + zipFilePath);
            return true;
        } catch (Exception e) {
            // Any failure, including a rejected entry, is logged and reported as false rather than
            // thrown.
            Log.e("CocosUnzip", "❌ unzip failed: " + e.getMessage(), e);
            try {
                if (zipInputStream != null) zipInputStream.close();
            } catch (IOException ignored) {}
            return false;
        }
    }
    
    /**
     * Compares canonical paths; a separator is appended to the base so a sibling such as
     * /data/app2 does not count as inside /data/app, while the base itself does.
     */
    private static boolean isInsideDir(String basePath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
    
    /**
     * 设置应用上下文
     */
    public static void setAppContext(android.content.Context context) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // retained; a null argument throws.
        appContext = context.getApplicationContext();
    }
    
    /**
     * 获取网络诊断工具版本号
     */
    public static String getVersion() {
        return "1.1.0";
    }
    
    /**
     * 获取支持的功能列表
     */
    public static String getSupportedFeatures() {
        // The flags are constant and do not probe the device.
        StringBuilder features = new StringBuilder("{");
        features.append("\"unzipFile\":true,");
        features.append("\"checkNetworkInfo\":true,");
        features.append("\"getFullDiagnosticReport\":true");
        features.append("}");
        return features.toString();
    }
    
    /**
     * 获取当前网络状态
     */
    private static String getNetworkStatus() {
        try {
            // Without a context the status is an error object instead of a connection report.
            if (appContext == null) {
                return "{\"error\":\"Context not available\"}";
            }
            
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            
            // No active network gives a minimal object holding only connected false.
            if (activeNetwork == null) {
                return "{\"connected\":false}";
            }
            
            StringBuilder status = new StringBuilder("{");
            // Boolean values are appended unquoted, as JSON literals.
            status.append("\"connected\":").append(activeNetwork.isConnected()).append(",");
            // type is the mapped short name from getNetworkTypeName, while typeName is the
            // platform's own name, escaped.
            status.append("\"type\":\"").append(getNetworkTypeName(activeNetwork.getType())).append("\",");
            status.append("\"typeName\":\"").append(escapeJson(activeNetwork.getTypeName())).append("\",");
            status.append("\"subtype\":\"").append(escapeJson(activeNetwork.getSubtypeName())).append("\",");
            status.append("\"available\":").append(activeNetwork.isAvailable()).append(",");
            status.append("\"roaming\":").append(activeNetwork.isRoaming());
            
            try {
                // Carrier lookup is optional: any exception is swallowed, and a null or empty
                // operator name leaves the carrier key out.
                android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String carrierName = tm.getNetworkOperatorName();
                    if (carrierName != null && !carrierName.isEmpty()) {
                        status.append(",\"carrier\":\"").append(escapeJson(carrierName)).append("\"");
                    }
                }
            } catch (Exception e) {
            }
            
            status.append("}");
            return status.toString();
        } catch (Exception e) {
            // Failures still produce an object, so the network field keeps one type.
            return "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }
    
    /**
     * 获取网络类型名称
     */
    private static String getNetworkTypeName(int type) {
        // Only these four constants get a name; any other type value gives Unknown.
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return "WiFi";
            case ConnectivityManager.TYPE_MOBILE:
                return "Mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "Ethernet";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "Bluetooth";
            default:
                return "Unknown";
        }
    }
    
    /**
     * 执行 DNS 查询
     */
    private static String performDNSLookup(String domain) {
        try {
            Log.d("NetworkDiagnostics", "DNS查询: " + domain);
            // Blocks on the system resolver and returns every resolved address, IPv4 and IPv6
            // alike.
            InetAddress[] addresses = InetAddress.getAllByName(domain);
            
            if (addresses != null && addresses.length > 0) {
                StringBuilder result = new StringBuilder("[");
                for (int i = 0; i < addresses.length; i++) {
                    String ip = addresses[i].getHostAddress();
                    // Address text contains no quotes or backslashes, so it is not escaped.
                    result.append("\"").append(ip).append("\"");
                    if (i < addresses.length - 1) {
                        result.append(",");
                    }
                    Log.d("NetworkDiagnostics", "  IP[" + i + "]: " + ip);
                }
                result.append("]");
                Log.d("NetworkDiagnostics", "DNS查询成功: " + result.toString());
                return result.toString();
            } else {
                Log.w("NetworkDiagnostics", "DNS查询未返回结果");
                // An empty result is reported as a one-string array, keeping the dns field an
                // array.
                return "[\"No DNS record found\"]";
            }
        } catch (java.net.UnknownHostException e) {
            // Failures also return a JSON array holding the message, so callers always get an
            // array of strings.
            String errorMsg = "DNS lookup failed (UnknownHost): " + e.getMessage();
            Log.e("NetworkDiagnostics", errorMsg);
            return "[\"" + escapeJson(errorMsg) + "\"]";
        } catch (Exception e) {
            String errorMsg = "DNS lookup failed: " + e.getMessage();
            Log.e("NetworkDiagnostics", errorMsg);
            return "[\"" + escapeJson(errorMsg) + "\"]";
        }
    }
    
    /**
     * 执行连通性测试, 尝试多个端口
     */
    private static String performConnectivityTest(String domain) {
        try {
            // 先获取IP
            InetAddress[] addresses = InetAddress.getAllByName(domain);
            if (addresses == null || addresses.length == 0) {
                return "{\"reachable\":false,\"error\":\"No IP addresses\"}";
            }
            
            // Only the first resolved address is tried, whichever family it belongs to.
            String ip = addresses[0].getHostAddress();
            
            // 尝试连接多个端口
            int[] ports = {443, 80};
            
            // Ports are tried in order, 443 then 80, and the first successful TCP connect returns;
            // if both fail, up to six seconds pass in timeouts.
            for (int port : ports) {
                java.net.Socket socket = null;
                try {
                    socket = new java.net.Socket();
                    socket.connect(new java.net.InetSocketAddress(ip, port), 3000); // 3秒超时
                    socket.close();
                    
                    Log.d("NetworkDiagnostics", "连通性测试成功: " + ip + ":" + port);
                    return "{\"reachable\":true,\"ip\":\"" + ip + "\",\"port\":" + port + "}";
                } catch (Exception e) {
                    // 这个端口不行，尝试下一个
                } finally {
                    // Runs after the close above as well; closing an already closed socket has no
                    // effect.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            // 忽略
                        }
                    }
                }
            }
            
            Log.w("NetworkDiagnostics", "连通性测试失败: 无法连接任何端口");
            // The result still names the IP that was tried, so a resolved but unreachable host can
            // be told from a lookup failure.
            return "{\"reachable\":false,\"ip\":\"" + ip + "\",\"error\":\"Cannot connect to any port\"}";
        } catch (Exception e) {
            Log.e("NetworkDiagnostics", "Connectivity test failed: " + e.getMessage());
            return "{\"reachable\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }
    
    /**
     * 执行 HTTP 连通性测试
     */
    private static String performHttpTest(String urlString) {
        long startTime = System.currentTimeMillis();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            long responseTime = System.currentTimeMillis() - startTime;
            
            StringBuilder result = new StringBuilder("{");
            result.append("\"success\":").append(responseCode == 200).append(",");
            result.append("\"statusCode\":").append(responseCode).append(",");
            result.append("\"duration\":").append(responseTime).append(",");
            result.append("\"message\":\"").append(escapeJson(connection.getResponseMessage())).append("\"");
            result.append("}");
            
            connection.disconnect();
            Log.d("NetworkDiagnostics", "HTTP测试: " + urlString + " -> " + responseCode + " (" + responseTime + "ms)");
            return result.toString();
        } catch (Exception e) {
            long responseTime = System.currentTimeMillis() - startTime;
            Log.e("NetworkDiagnostics", "HTTP测试失败: " + e.getMessage());
            return "{\"success\":false,\"duration\":" + responseTime + ",\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }
}
