/*
 * Runs a field test of mobile data and TCP: each cycle logs cell information, switches mobile data
 * on and times how long the data state takes to reach connected, runs five TCP sessions of five
 * one-byte send and receive exchanges with host:port, then switches data off and times the
 * disconnect. setUp must run first to create the MobileNetworkManager and TcpSocketHelper and zero
 * the counters; runExcuseLoop then stamps the start and end around loopCount cycles, and getReport
 * turns the accumulated fields into labelled sections. All counters and min, max and total timings
 * live in instance fields that the private steps update as they go.
 */
package com.landicorp.communication.test;

import com.landicorp.communication.MobileNetworkManager;
import com.landicorp.communication.TcpSocketHelper;
import com.landicorp.file.FileUtil;
import com.landicorp.util.ThreadUtil;
import com.landicorp.testframe.LandiTestView;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class OutFiledTestActivity extends LandiTestView {
    /**
     * Bytes per packet: the length sent, the receive buffer size and the exact count receiveFully
     * must return for an exchange to count as received.
     */
    final int ONE = 1;

    MobileNetworkManager mobileData;
    TcpSocketHelper tcpSocket;
    String simCcid;
    int cellId;
    int lac;
    String operatorCode;
    String machineType = "P990";
    String testName = "OutFieldTest";
    int loopCount = 5;
    int port = 5000;
    /**
     * The server address can be overridden through the landicorp.host system property; port stays
     * 5000.
     */
    String host = System.getProperty("landicorp.host", "203.0.113.10");


    String location = "TestSite";

    /**
     * In each timing group a min of 0 means no sample yet, which the update code tests for; the
     * total divided by the matching success count gives the average in getReport.
     */
    int callSuccess = 0;
    int callFail = 0;
    int offSuccess = 0;
    int offFail = 0;
    long callTotal = 0;
    long callMax = 0;
    long callMin = 0;
    long callTimeSpare = 0;
    long offTotal = 0;
    long offMax = 0;
    long offMin = 0;
    long offTimeSpare = 0;

    int tcpSuccess = 0;
    int tcpFail = 0;
    long connectTotal = 0;
    long connectMax = 0;
    long connectMin = 0;
    long connectTimeSpare = 0;
    int sendSuccess = 0;
    int sendFail = 0;
    int rcvSuccess = 0;
    int rcvFail = 0;
    int closeSuccess = 0;
    int closeFail = 0;

    long testStart = 0L;
    long testEnd = 0L;

    /**
     * testStart and testEnd are not cleared here. runExcuseLoop overwrites them.
     */
    private void resetCounters() {
        callSuccess = 0;
        callFail = 0;

        offSuccess = 0;
        offFail = 0;

        callMax = 0;
        callMin = 0;
        callTimeSpare = 0;

        offMax = 0;
        offMin = 0;
        offTimeSpare = 0;

        tcpSuccess = 0;
        tcpFail = 0;

        connectMax = 0;
        connectMin = 0;
        connectTimeSpare = 0;

        sendSuccess = 0;
        sendFail = 0;

        rcvSuccess = 0;
        rcvFail = 0;

        callTotal = 0L;
        offTotal = 0L;
        connectTotal = 0L;

        closeSuccess = 0;
        closeFail = 0;
    }

    private void logDeviceInfo() {
        simCcid = mobileData.getSimSerial();
        cellId = mobileData.getCid2();
        lac = mobileData.getLac();
        operatorCode = mobileData.getOperatorCode();

        // operatorCode needs at least five characters: the first three are taken as the MCC and
        // the next two as the network code, so 12345 splits into 123 and 45 and any sixth digit is
        // dropped.
        String MCC = operatorCode.substring(0, 3);
        String net = operatorCode.substring(3, 5);


        printLog(MCC + ", " + net + ", " + cellId + ", " + lac, true);
    }

    public String getTestName() {
        return testName;

    }

    public void setUp() {
        mobileData = new MobileNetworkManager(this);
        tcpSocket = new TcpSocketHelper();
        resetCounters();
    }


    public void runExcuseLoop() {
        testStart = System.currentTimeMillis();
        runCycles(loopCount);
        testEnd = System.currentTimeMillis();
    }

    public LinkedHashMap<String, LinkedHashMap<String, String>> getReport() {
        LinkedHashMap<String, LinkedHashMap<String, String>> results = new LinkedHashMap<>();

        LinkedHashMap<String, String> baseInfo = new LinkedHashMap<>();
        baseInfo.put("测试地点", location);
        baseInfo.put("SIM卡CCID", simCcid);
        baseInfo.put("测试机型", machineType);
        baseInfo.put("机器序列号", machineType);
        baseInfo.put("测试开始时间", formatTime(testStart) + "");
        baseInfo.put("测试完成时间", formatTime(testEnd) + "");
        // Elapsed ms is shown as whole minutes plus leftover seconds; 125000 ms gives 2min5s.
        baseInfo.put("测试总用时", (testEnd - testStart) / 1000 / 60 + "min" + ((testEnd - testStart) / 1000) % 60 + "s");


        results.put("Information", baseInfo);

        LinkedHashMap<String, String> testResults = new LinkedHashMap<>();

        // Both sides of this entry are the total number of mobile data attempts, because the two
        // ints are added before the string concatenation, and its rate is fixed at 100%.
        testResults.put("基站信息", callSuccess + callFail + "/" + (callSuccess + callFail));
        testResults.put("成功率", 100 + "%");

        testResults.put("呼叫", callSuccess + "/" + (callFail + callSuccess));
        // Each rate is a float percentage, 4 of 5 giving 80.0%; with no attempts the conditional
        // promotes the int 0 to float, which prints 0.0%.
        testResults.put("call成功率", ((callFail + callSuccess) == 0 ? 0 : 100f * callSuccess / (callFail + callSuccess)) + "%");


        testResults.put("TCP连接", tcpSuccess + "/" + (tcpFail + tcpSuccess));
        testResults.put("conn成功率", ((tcpFail + tcpSuccess) == 0 ? 0 : (100f * tcpSuccess / (tcpFail + tcpSuccess))) + "%");


        testResults.put("发送", sendSuccess + "/" + (sendFail + sendSuccess));
        testResults.put("send成功率", ((sendFail + sendSuccess) == 0 ? 0 : (100f * sendSuccess / (sendFail + sendSuccess))) + "%");


        testResults.put("接收", rcvSuccess + "/" + (rcvSuccess + rcvFail));
        testResults.put("rcv成功率", ((rcvSuccess + rcvFail) == 0 ? 0 : (100f * rcvSuccess / (rcvSuccess + rcvFail))) + "%");


        testResults.put("CloseTcp", closeSuccess + "/" + (closeFail + closeSuccess));
        testResults.put("CloseTcp成功率", ((closeFail + closeSuccess) == 0 ? 0 : (100f * closeSuccess / (closeFail + closeSuccess))) + "%");


        testResults.put("挂断", offSuccess + "/" + (offSuccess + offFail));
        testResults.put("off成功率", ((offSuccess + offFail) == 0 ? 0 : (100f * offSuccess / (offSuccess + offFail))) + "%");

        results.put("Result", testResults);


        LinkedHashMap<String, String> callResults = new LinkedHashMap<>();
        callResults.put("MAX", callMax + "");
        callResults.put("MIN", callMin + "");
        // Averages use integer division of ms totals by successful samples, so 2300 over 3 gives
        // 766; failed attempts add nothing to the totals.
        callResults.put("AVE", (callSuccess == 0 ? 0 : (callTotal / callSuccess)) + "");
        results.put("呼叫时间(ms)", callResults);

        LinkedHashMap<String, String> offResults = new LinkedHashMap<>();
        offResults.put("MAX", offMax + "");
        offResults.put("MIN", offMin + "");
        offResults.put("AVE", (offSuccess == 0 ? 0 : (offTotal / offSuccess)) + "");
        results.put("挂断时间(ms)", offResults);

        LinkedHashMap<String, String> connectResults = new LinkedHashMap<>();
        connectResults.put("MAX", connectMax + "");
        connectResults.put("MIN", connectMin + "");
        connectResults.put("AVE", (tcpSuccess == 0 ? 0 : (connectTotal / tcpSuccess)) + "");
        results.put("连接时间(ms)", connectResults);

        return results;
    }

    public void stopTest() {

    }

    public static String formatTime(long time) {
        // Formats in the default time zone with milliseconds; SimpleDateFormat is not thread-safe,
        // and a fresh one per call is shared with no other caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return simpleDateFormat.format(new Date(time));
    }

    private void runCycles(int loopCount) {
        for (int i = 0; i < loopCount; i++) {
            printLog("执行次数" + loopCount + "#" + (i + 1), true);
            runCycle();

        }
    }

    private void runCycle() {
        logDeviceInfo();
        // Mobile data is switched off even when switching on failed, so every cycle records
        // exactly one off attempt.
        if (openMobileData()) {
            runTcpConnections();
        }
        closeMobileData();
    }

    private boolean openMobileData() {
        printLog("openMobileData...", true);
        // The measured time covers both the enable request and the wait for state 2; samples of
        // 800, 600 and 900 ms leave callMin 600, callMax 900 and callTotal 2300.
        long start = System.currentTimeMillis();
        boolean b = mobileData.setMobileEnabled(true);
        if (b) {
            // 2: data connected
            b = waitForConnState(2, 30 * 1000);
        }
        long time = System.currentTimeMillis() - start;

        if (b) {
            callSuccess++;
            callTotal += time;
            if (time > callMax) callMax = time;
            if (time < callMin || callMin == 0) callMin = time;
        } else {
            callFail++;
        }

        printLog("openMobileData:" + b + ".cost time:" + time, true);
        return b;
    }

    private boolean closeMobileData() {
        printLog("closeMobileData...", true);
        long start = System.currentTimeMillis();
        boolean b = mobileData.setMobileEnabled(false);
        if (b) {
            // 0: data disconnected
            b = waitForConnState(0, 30 * 1000);
        }
        long time = System.currentTimeMillis() - start;

        if (b) {
            offSuccess++;
            offTotal += time;
            if (time > offMax) offMax = time;
            if (time < offMin || offMin == 0) offMin = time;
        } else {
            offFail++;
        }

        printLog("closeMobileData:" + b + "; cost time:" + time, true);
        return b;
    }

    private boolean waitForConnState(int State, int timeout) {
        // Polls getDataState every 100 ms until it equals State or timeout ms pass, returning
        // false on timeout.
        long startTime = System.currentTimeMillis();
        boolean b = false;
        while (true) {
            if (System.currentTimeMillis() - startTime >= timeout) {
                printLog("等待连接||断开超时", true);
                break;
            }
            if (mobileData.getDataState() == State) {
                b = true;
                break;
            }
            ThreadUtil.sleep(100);
        }
        return b;
    }

    private boolean runTcpConnections() {
        // Always runs five sessions and returns true; a failed session only re-reads and logs the
        // cell information.
        for (int i = 0; i < 5; i++) {
            printLog("第 " + (i + 1) + " 数据连接通讯...", true);
            boolean b = tcpConnectOnce();
            if (!b)
                logDeviceInfo();
            printLog("数据连接通讯 " + (b ? "成功" : "失败"), true);
        }
        return true;
    }

    private boolean tcpConnectOnce() {

        boolean b = false;
        long startTime = System.currentTimeMillis();
        Socket socket = tcpSocket.connect(host, port, 20 * 1000);
        long endTime = System.currentTimeMillis();

        if (socket != null) {
            tcpSuccess++;
            long t = endTime - startTime;
            connectTotal += t;
            if (t > connectMax)
                connectMax = t;
            if (t < connectMin || connectMin == 0)
                connectMin = t;

            b = sendPackets(socket);
        } else {
            tcpFail++;
        }

        // closeSocket also runs with a null socket after a failed connect; it returns true for
        // null, so a failed connect still counts as a close success.
        boolean tmp = tcpSocket.closeSocket(socket);

        if (tmp)
            closeSuccess++;
        else
            closeFail++;

        // A session succeeds only when all five exchanges and the close succeed.
        return tmp && b;
    }

    private boolean sendPackets(Socket socket) {
        boolean b = false;
        for (int i = 0; i < 5; i++) {
            b = sendAndReceive(socket);
            if (!b)
                break;
        }
        return b;
    }

    private boolean sendAndReceive(Socket socket) {
        byte[] bytes = new byte[ONE];
        boolean b = tcpSocket.sendBytes(socket, FileUtil.fillBytes(1, ONE));
        if (b) {
            sendSuccess++;
            //receive
            int i = tcpSocket.receiveFully(socket, bytes, ONE, 20 * 1000);
            if (i == ONE) {
                rcvSuccess++;
            } else {
                rcvFail++;
            }

            b = (i == ONE);
        } else {
            sendFail++;
        }
        return b;
    }

}
