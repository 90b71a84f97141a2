/*
 * Runs a fixed serial command exchange with the device in slot pos, checks each reply and uploads
 * the collected fields. manualResult takes UI actions: "uart" and "checkPoint" load data into the
 * PassiveSender, "passive_start" submits a WorkTask to the single-thread pool, and
 * "passive_continue" wakes a worker paused on ackLock. parse feeds every incoming CommonData reply
 * into serialDataQueue. WorkTask sends the commands in turn, polls that queue for each reply, and
 * merges map replies into datasMap. When all commands succeed, it posts datasMap through
 * netCallback. The checkpoint list must be loaded before the cfset reply is compared with it.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.QueuedBean;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialDexDelegateImpl extends AbsSerialDexDelegate {

    /**
     * Fields gathered for the upload; resetDatasMap seeds it with the init params, and the reply
     * maps are laid over them.
     */
    private final HashMap<String,String> datasMap = new HashMap<>();
    /**
     * A single worker thread, so at most one WorkTask runs at a time; future holds the one most
     * recently submitted.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private Future future;
    private final Gson gson = new Gson();
    /**
     * Slot index into senders and managers, also passed to every UI, status and net callback;
     * methods that take their own pos parameter shadow it.
     */
    private final int pos = 3;
    /**
     * Monitor that the worker waits on after the first monitor reply, until manualResult handles
     * "passive_continue" and calls notifyAll.
     */
    private final Object ackLock = new Object();

    private final LinkedBlockingQueue<QueuedBean> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Replies from parse pile up here; the worker takes the newest with pollLast and clears the
     * rest after each step, so a stale reply is not matched to the next command.
     */
    private final LinkedBlockingDeque<CommonData> serialDataQueue = new LinkedBlockingDeque<>();

    public IParser provideParser() {
        return new PassiveParser();
    }

    public ISendable provideSender() {
        return new PassiveSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("intelligenttooling init");
        super.init(params);

        Logger.d(params);
    }

    /**
     * Status 2 is used for progress and retry messages and status 1 for results, always on this
     * object's own slot.
     */
    public void showUi(String msg,int status){
        if(uiValueCallback != null) {
            uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>(msg,status), ""),pos);
        }
    }

    /**
     * 比较两个列表内容是否相同,不考虑顺序
     * @param list1 ArrayList<String>
     * @param list2 ArrayList<String>
     * @return 如果列表内容(无论顺序)相同，则返回 true，否则返回 false。
     */
    public static boolean areListsConsistent(ArrayList<String> list1, ArrayList<String> list2) {
        // Size check first, then a membership test for each element of list1, which costs
        // list1.size() × list2.size() comparisons; e.g. ["a","b"] and ["b","a"] both have size 2,
        // each element is found, so the result is true.
        if (list1.size() != list2.size()) {
            return false;
        }
        for (String item : list1) {
            if (!list2.contains(item)) {
                return false;
            }
        }
        return true;
    }

    protected void parse(SerialData serialData, int pos, SerialConnectionManager manager, ISendable sendable) {
        // Replies of any other SerialData type are ignored. put on this unbounded deque returns at
        // once, so it does not hold up the caller.
        if(serialData instanceof CommonData){
            try {
                serialDataQueue.put((CommonData) serialData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void manualResult(Pair<String, String> wrapper, Integer pos) {
        if("passive_start".equals(wrapper.first)){
            // A restart stops any earlier run before a new one starts, so two WorkTasks never
            // share the reply deque.
            if(future != null && !future.isDone()){
                future.cancel(true);
            }
            while (future != null && !future.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The new task starts with an empty datasMap rebuilt from params and a fresh command
            // queue.
            future = pool.submit(new WorkTask());
        }
        if("passive_continue".equals(wrapper.first)){
            // Wakes the worker blocked in ackLock.wait at the first monitor reply; if no worker is
            // waiting, the call has no effect.
            synchronized (ackLock) {
                ackLock.notifyAll();
            }
        }
        if("uart".equals(wrapper.first)){
            // The TypeToken keeps the generic map type so Gson builds a HashMap<String,String>
            // from the JSON text.
            TypeToken<HashMap<String, String>> typeToken = new TypeToken<HashMap<String, String>>() {};
            HashMap<String, String> mapData = gson.fromJson(wrapper.second,typeToken.getType());
            ((PassiveSender)senders[pos]).initUartData(mapData);
        }
        if("checkPoint".equals(wrapper.first)){
            TypeToken<ArrayList<String>> typeToken = new TypeToken<ArrayList<String>>() {};
            // Checkpoints become the list the cfset reply is compared against in WorkTask.
            ArrayList<String> checkPoint = gson.fromJson(wrapper.second,typeToken.getType());
            Logger.d(checkPoint);
            ((PassiveSender)senders[pos]).initCheckPointData(checkPoint);
        }
    }

    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData, int pos) {
        for(Map.Entry<String, String> entry : mapData.entrySet()) {
            // Shows each field under the label that params gives for its key, or under the raw
            // key; e.g. value "V" with params mapping "K" to "L" shows "L:V", and without that
            // mapping it shows "K:V".
            if(params.get(entry.getKey()) != null){
                if(uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), pos);
                }
            }else{
                if(uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(entry.getKey() + ":" + entry.getValue(), 1), ""), pos);
                }
            }
        }
        // Merged after display; a key seen again in a later reply overwrites the earlier value.
        this.datasMap.putAll(mapData);
    }

    public void passiveShow(int isShow, int pos){
        HashMap<String, String> passiveDatas = new HashMap<>();
        passiveDatas.put("isShow",String.valueOf(isShow));
        // isShow is 0 when a run starts, 2 while waiting for the monitor confirmation, and 1 when
        // a run ends or the connection opens.
        netCallback.net("passive",passiveDatas,pos,null);
    }

    public void resetDatasMap(){
        datasMap.clear();
        // Init params form the base of the upload, so reply fields with the same key replace them.
        datasMap.putAll(params);
    }

    @Override
    public void close() {
        super.close();
        // Stops the running task first, then waits in 100 ms steps before dropping the reference,
        // so a later passive_start sees no future.
        if(future != null && !future.isDone()){
            future.cancel(true);
        }
        while (future != null && !future.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        future =  null;
    }

    @Override
    public void open() {
        super.open();
        // Tells the UI with isShow 1 that a run can be started.
        passiveShow(1,pos);
    }

    /**
     * Each pass of the outer loop runs the whole exchange once; every path that ends a pass,
     * whether success, failure or cancel, sets the interrupt flag, which ends the loop. Any other
     * Throwable restarts the exchange from the top.
     */
    public class WorkTask implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    PassiveSender sender = (PassiveSender) senders[pos];
                    // The message id restarts each pass, and each pass reads the sender and
                    // manager again from the current arrays.
                    sender.resetMsgId();
                    SerialConnectionManager manager = managers[pos];
                    resetDatasMap();
                    passiveShow(0,pos);
                    if (statusCallback != null) {
                        statusCallback.start(pos);
                    }
                    // Order matters: syn checks the link, uart and cfset configure the device,
                    // then monitor and info read values; a command is removed only after an
                    // accepted reply.
                    taskQueue.clear();
                    taskQueue.put(new QueuedBean("syn",20,300));
                    taskQueue.put(new QueuedBean("uart",5,300));
                    taskQueue.put(new QueuedBean("cfset",5,300));
                    taskQueue.put(new QueuedBean("monitor",20,300,1000));
                    taskQueue.put(new QueuedBean("info",16,300,1000));

                    while (taskQueue.isEmpty() == false) {
                        QueuedBean currentTaskBean = taskQueue.peek();
                        // Each send takes one retry before the reply is read, so a command that
                        // keeps failing ends here with a failed status; the thrown
                        // InterruptedException ends the task.
                        if(currentTaskBean != null && currentTaskBean.getRetryCount() <= 0){
                            showUi("重试多次均失败,请检查装置和连线",2);
                            passiveShow(1,pos);
                            if (statusCallback != null) {
                                statusCallback.end(false, pos);
                            }
                            throw new InterruptedException();
                        }else{
                            if(currentTaskBean != null && currentTaskBean.getDelay() != 0) Thread.sleep(currentTaskBean.getDelay());
                        }
                        showUi("发送指令:" + currentTaskBean.getCmd(),2);
                        String cmdInfo = sender.getCmdInfo(currentTaskBean.getCmd());
                        if(cmdInfo != null) showUi("指令信息:" + cmdInfo,2);
                        manager.send(sender.getCmdInstance(currentTaskBean.getCmd()));
                        // The decrement happens even when the reply later fails, so timeouts,
                        // NC/NF answers and mismatched replies all use up retries.
                        currentTaskBean.setRetryCount(currentTaskBean.getRetryCount() - 1);
                        CommonData serialData;
                        try {
                            // Waits up to the command's timeout in ms; a null result goes through
                            // the generic catch, which clears the queue and resends the same
                            // command.
                            serialData = serialDataQueue.pollLast(currentTaskBean.getTimeout(),TimeUnit.MILLISECONDS);
                            if(serialData == null){
                                throw new Exception("serialData null");
                            }else{
                                Logger.d(new String(serialData.getRawData()));
                            }
                        } catch (InterruptedException e) {
                            // Cancellation is passed on so the outer catch can stop the loop
                            // instead of retrying.
                            throw e;
                        } catch (Exception e) {
                            e.printStackTrace();
                            serialDataQueue.clear();
                            continue;
                        }
                        // The syn command is answered with "ack", not "syn", so the check below
                        // accepts that pair and drops syn without clearing the reply queue.
                        Logger.d("serialCmd:" + serialData.getCmd() + ",,," + "currentCmd:" + currentTaskBean.getCmd());
                        // ack和syn指令特殊处理,因为回复的内容和syn的指令不一样
                        if("ack".equals(serialData.getCmd()) && "syn".equals(currentTaskBean.getCmd())){
                            showUi("串口通信正常",1);
                            taskQueue.take();
                            continue;
                        }
                        // Retry count 19 means this is the reply to the first send of monitor,
                        // since each send subtracts one; later monitor replies do not pause.
                        if ("monitor".equals(serialData.getCmd()) && "monitor".equals(currentTaskBean.getCmd()) && currentTaskBean.getRetryCount() == 19){
                            // 第一次收到monitor回复时,等待界面确认后再继续
                            synchronized (ackLock) {
                                passiveShow(2,pos);
                                // wait releases ackLock until notifyAll; cancel(true) interrupts
                                // it with InterruptedException, which ends the task.
                                ackLock.wait();
                            }
                        }
                        // Only a reply whose cmd equals the current command is checked and
                        // accepted; any other reply is dropped and the command is sent again.
                        if (serialData.getCmd() != null && serialData.getCmd().equals(currentTaskBean.getCmd())) {
                            if(serialData.getParams() instanceof String){
                                // NC and NF string replies mean the device is not ready, so the
                                // same command is resent while retries last.
                                if("NC".equals(serialData.getParams())){
                                    showUi("设备未连接,尝试重新发送指令",2);
                                    serialDataQueue.clear();
                                    continue;
                                }else if("NF".equals(serialData.getParams())){
                                    showUi("设备未完成指令,尝试重新发送指令",2);
                                    serialDataQueue.clear();
                                    continue;
                                }
                            }
                            // 检查点的数据验证
                            if("cfset".equals(serialData.getCmd())){
                                // 检查回复的检测点跟app的检测点是不是一致
                                boolean checkPointResult = false;
                                try {
                                    // A reply params value that is not an ArrayList gives a
                                    // ClassCastException, which the catch below turns into a
                                    // failed run like a mismatch.
                                    checkPointResult = areListsConsistent((ArrayList<String>) serialData.getParams(), sender.getCheckPoints());
                                    if(!checkPointResult){
                                        showUi("cfset检测点列表存在错误,返回:"+ gson.toJson(serialData.getParams()),1);
                                        passiveShow(1,pos);
                                        if (statusCallback != null) {
                                            statusCallback.end(false,pos);
                                        }
                                        throw new InterruptedException();
                                    }else{
                                        showUi("cfset检测点列表一致:"+ gson.toJson(sender.getCheckPoints()),1);
                                    }

                                } catch (InterruptedException e) {
                                    throw e;
                                } catch (Exception e) {
                                    showUi("cfset检测点检测报错,错误信息:"+ (e.getMessage() == null ? "null" : e.getMessage()),1);
                                    passiveShow(1,pos);
                                    if (statusCallback != null) {
                                        statusCallback.end(false,pos);
                                    }
                                    throw new InterruptedException();
                                }
                            }
                            // info的数据验证
                            if("info".equals(serialData.getCmd()) && serialData.getParams() instanceof HashMap){
                                HashMap<String, String> resultData = (HashMap<String, String>) serialData.getParams();
                                // A Socket value of "connecting" leads to a resend of info, so a
                                // reply is only accepted once the socket state has moved on.
                                if(resultData.containsKey("Socket") && "connecting".equals(resultData.get("Socket"))){
                                    showUi("Socket正在连接中,尝试重新发送指令",2);
                                    serialDataQueue.clear();
                                    continue;
                                }
                            }
                            if("query".equals(serialData.getCmd())){
                                // nothing todo
                            }
                            // Only map replies add to datasMap; string or list replies are shown
                            // and checked but not stored.
                            if (serialData.getParams() instanceof HashMap) {
                                parseDataAndDelieveUiValue((HashMap<String, String>) serialData.getParams(), pos);
                            }
                            // 参数传递,用来上传接口
                            if(datasMap.get("Gsm_Imei") != null){
                                // Copies IMEI and MCU version to the MAC and VERSION keys after
                                // every accepted reply, so the upload has them once any reply has
                                // held them.
                                datasMap.put("MAC",datasMap.get("Gsm_Imei"));
                            }
                            if(datasMap.get("Mcu_Ver") != null){
                                datasMap.put("VERSION",datasMap.get("Mcu_Ver"));
                            }
                        }else{
                            // Mismatched reply: the head stays in the queue, the stale replies are
                            // dropped, and the loop sends the same command again.
                            serialDataQueue.clear();
                            continue;
                        }
                        // Success: the next command becomes the head, and leftover replies are
                        // discarded before it is sent.
                        taskQueue.take();
                        serialDataQueue.clear();
                    }
                    // 所有数据采集完成,开始上报
                    showUi("开始上报服务器",2);
                    // The listener reports success or failure and resets the UI with isShow 1.
                    netCallback.net("dtuResultUp2", datasMap, pos, new ISerialDexNetListener() {

                        public void netSuccess(Object result, Integer pos) {
                            StringBuilder sb = new StringBuilder();
                            DtuResult dtuResult = (DtuResult) result;
                            // A false result is shown with the names of every failed check, joined
                            // by two spaces.
                            if (dtuResult.getResult()) {
                                showUi("上报成功",1);

                                if (statusCallback != null) {
                                    statusCallback.end(true, pos);
                                }
                            } else {
                                for (CheckList check : dtuResult.getCheckList()) {
                                    if (!check.getCheckResult()) {
                                        sb.append(check.getName()).append("  ");
                                    }
                                }
                                showUi("上报失败",1);
                                showUi("失败原因:"+sb.toString(),1);
                                if (statusCallback != null) {
                                    statusCallback.end(false, pos);
                                }
                            }
                            passiveShow(1,pos);
                        }

                        public void netError(Throwable t, Integer pos) {
                            // UnknownHostException gets its own network-failure message; any other
                            // error shows its message.
                            if (t instanceof UnknownHostException) {
                                showUi("上报失败,网络连接故障",2);
                            } else {
                                showUi("上报失败 " + t.getMessage(),2);
                            }

                            if (statusCallback != null) {
                                statusCallback.end(false,pos);
                            }
                            passiveShow(1,pos);
                        }
                    });
                    // Ends the task right after the upload request is made; the listener is called
                    // back through netCallback.
                    throw new InterruptedException();
                } catch (InterruptedException e) {
                    // Setting the flag again makes the while condition false, so the exchange does
                    // not start over.
                    Thread.currentThread().interrupt(); // 重中之重：完整地支持任务取消功能
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
