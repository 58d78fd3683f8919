/*
 * Holds a payment terminal's app-wide state and prints its receipts. onCreate reads config
 * strings, the device id, the model and the saved session, registers for push, starts
 * text-to-speech and sets up the printer path for that model. Each print method branches on the
 * model: "M2" and unmatched models print nothing, "V1" sends lines through AidlUtil as the method
 * runs, and "N900" queues a job on printQueue that fetches the printer from the static
 * device-service binder, adds a logo and lines, feeds and starts. N900 calls log and return until
 * onServiceConnected has stored that binder.
 */
package com.dorsator.app.pay;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.dorsator.app.pay.utils.AidlUtil;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.zacloud.deviceservice.aidl.IDeviceService;
import com.zacloud.deviceservice.aidl.IPrinter;
import com.zacloud.deviceservice.aidl.PrinterListener;

import java.io.ByteArrayOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnInitListener so the TextToSpeech built in onCreate reports back to onInit on this
 * same object. Its public fields are the shared session and device state that the print and helper
 * methods below read, so changing one field changes what every later receipt shows.
 */
public class PayApp extends Application implements TextToSpeech.OnInitListener
{
    /**
     * Set once in onCreate from PushAgent.getInstance and used there to set notification options
     * and to register. The registration success callback also uses it to bind the device alias, so
     * it must be assigned before register is called.
     */
    public PushAgent mPushAgent;
    /**
     * site and site_wxp come from string resources in onCreate, and getUrl builds on site.
     * deviceId is the ANDROID_ID and also serves as the push alias. model and product come from
     * system properties. model picks the printer path in every print method: only the exact
     * strings "M2", "V1" and "N900" are matched, and a model matching none of them prints nothing
     * and raises no error. The monthly print methods read the merchantName field, while the other
     * print methods take their own names as arguments.
     */
    public String site, site_wxp, DeviceToken, deviceId, model, product, platformName, bursarName, cashierName, merchantName;
    public Integer merchantId;
    /**
     * Loaded in onCreate with getFloat and widened to double, so a stored value carries float
     * precision. For example, a saved 0.1f reads back as 0.10000000149011612. Nothing in this
     * class writes them back to the preferences.
     */
    public double totalMoney, lastMoney;
    public boolean wxDeposit = false;
    public boolean mustOpt, isWeixinPay = false, isAliPay = false;
    /**
     * These are Integer objects, not int. bursarId is replaced in onCreate by the autoboxed result
     * of getInt, while cashierId keeps its initial 0 within this class.
     */
    public Integer cashierId = 0, bursarId = 0;
    /**
     * Created in onCreate with this class as its listener. Until onInit has run and set the
     * language, the engine exists but may not speak Chinese; speak checks only that it is
     * non-null.
     */
    public TextToSpeech mTts;//语音播报
    private boolean aidl = true;
    /**
     * Static, so the binder is shared by every caller of getDeviceService and lives as long as the
     * class. The ServiceConnection callbacks, unBindDeviceService and setDeviceService all write
     * it. A non-null value is the only test that isDeviceInit and the N900 print paths make before
     * they queue a job.
     */
    private static IDeviceService deviceService;
    public static final int SCANGUN_CODE = 822;
    /**
     * Reassigned at the start of each N900 job from the device service's printer binder. Jobs run
     * one at a time on printQueue, so each job adds its lines to the instance it has just fetched.
     */
    public IPrinter printerModule;// 打印模块
    /**
     * Set to true and back to false on the print thread and read on the calling thread, as a plain
     * field with no synchronization. Only the log reads it: printQueue holds a new job back.
     */
    public boolean processingisLocked;//标记当前任务执行状态是否被锁定，true表示被锁定
    /**
     * Runs the N900 jobs one after another, so a job fetches and fills printerModule only after
     * the one before has started printing.
     */
    private final ExecutorService printQueue = Executors.newSingleThreadExecutor();
    /**
     * Runs the screens' loops over a ticket's copies and the pauses between them, one loop after
     * another, so the UI thread never waits for them.
     */
    public final ExecutorService copyQueue = Executors.newSingleThreadExecutor();
    /**
     * Starts false, and onCreate then overwrites it with the saved "frontCamera" preference,
     * defaulting to false when the key is absent.
     */
    public boolean frontCamera = false;//前置摄像头

    @Override
    public void onCreate()
    {
        // super.onCreate runs first, as Android requires. The rest runs once per process, before
        // any activity is created, so the fields below are filled by the time a screen reads them.
        super.onCreate();
        // Both base addresses are fixed string resources. getUrl prepends site to every path, so
        // site must end in whatever separator the paths expect.
        site = getString(R.string.api_url);
        site_wxp = getString(R.string.wxp_url);
        platformName = getString(R.string.app_name);
        // deviceId is read before push registration because the success callback passes it to
        // addAlias. Moving this line below register would risk a null alias.
        deviceId = getAndroidId(this);
        // 在此处初始化sdk
        UMConfigure.init(this, 2, getMetaDataString(this, "UMENG_MESSAGE_SECRET"));
        UMConfigure.setLogEnabled(true);
        // 获取消息推送代理示例
        mPushAgent = PushAgent.getInstance(this);
        // The resource package is this app's own package name. The next four calls pass a display
        // cap of 5 and the value 1 for sound, lights and vibrate straight to the push agent; none
        // of them depends on the device model.
        mPushAgent.setResourcePackageName(getPackageName());
        mPushAgent.setDisplayNotificationNumber(5);
        mPushAgent.setNotificationPlaySound(1);
        mPushAgent.setNotificationPlayLights(1);
        mPushAgent.setNotificationPlayVibrate(1);
        // Read once at startup. model is later compared by exact string in onCreate and in every
        // print method, so a device that reports any other model takes no printer branch anywhere.
        model = SystemProperties.get("ro.product.model");
        product = SystemProperties.get("ro.product.name");
        // Creating the engine starts its setup asynchronously, and onInit is called back later.
        // Until then mTts is non-null but has no language set.
        mTts = new TextToSpeech(this, this);//初始化语音引擎
        // 注册友盟推送
        mPushAgent.register(new IUmengRegisterCallback()
        {
            @Override
            public void onSuccess(String deviceToken)
            {
                // Binds deviceId as the alias, with the push_agent string as the alias type. The
                // empty onMessage callback discards the result, so a failed alias is not reported
                // or retried.
                mPushAgent.addAlias(deviceId, getString(R.string.push_agent), new UTrack.ICallBack()
                {
                    @Override
                    public void onMessage(boolean isSuccess, String message)
                    {
                    }
                });
            }

            @Override
            public void onFailure(String s, String s1)
            {
                // Logs with the first failure string as the tag and the second as the message.
                // Registration is not retried here.
                Log.e(s, s1);
            }
        });
        // Only N900 binds the device service at startup. The bind completes asynchronously, so an
        // N900 print call made before onServiceConnected fails the isDeviceInit check and returns
        // without printing.
        if (model.equals("N900"))
        {
            //进行设备的绑定
            initDevice();
            // Starts unlocked at launch. The N900 print jobs later set and clear it around their
            // setup work.
            processingisLocked = false;
        }
        else if (model.equals("V1"))//绑定到商米打印服务
        {
            // V1 connects through AidlUtil only when it is not already connected. Each V1 print
            // branch repeats the same check before sending any lines.
            if (!AidlUtil.getInstance().isConnect()) AidlUtil.getInstance().connectPrinterService(this);
        }

        // The preferences file is named by the push_agent string and opened in MODE_PRIVATE. Each
        // key falls back to its given default when absent: empty strings, 0 or false. A fresh
        // install therefore starts with no token, no bursar and zero totals.
        SharedPreferences settings = getSharedPreferences(getString(R.string.push_agent), MODE_PRIVATE);
        // DeviceToken is the login session token; the push token from register() is not kept.
        DeviceToken = settings.getString("token", "");
        bursarName = settings.getString("bursarName", "");
        bursarId = settings.getInt("bursarId", 0);
        totalMoney = settings.getFloat("totalMoney", 0);
        lastMoney = settings.getFloat("lastMoney", 0);
        frontCamera = settings.getBoolean("frontCamera", false);
    }

    /**
     * Keeps the static deviceService in step with the binding. It is set from the binder on
     * connect and cleared on disconnect, so isDeviceInit reports false until Android reconnects
     * the still-registered binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i("Scaner", "deviceService服务断开连接");
            deviceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stub.asInterface wraps the raw binder in the AIDL proxy. Every later getPrinter call
            // in the print jobs goes through this proxy.
            deviceService = IDeviceService.Stub.asInterface(service);
            Log.i("Scaner", "deviceService服务连接成功");
        }
    };

    /**
     * Binds only while no reference is held. The outcome arrives later in serviceConnection, not
     * as a return value, so callers cannot tell from this call whether binding succeeded.
     */
    public void bindDeviceService()
    {
        if (deviceService == null)
        {
            Intent intent = new Intent();
            // The package and action together address the device service explicitly. From Android
            // 5 on, bindService rejects implicit service intents, so removing setPackage would
            // make the bind throw.
            intent.setPackage("com.zacloud.deviceservice");
            intent.setAction("com.zacloud.device_service");
            // bindService returns before the connection exists. deviceService stays null until
            // onServiceConnected runs on the main thread.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.i("Scaner", "---DeviceService开始绑定服务---");
        }
        else
        {
            Log.i("Scaner", "---DeviceService服务已经启动---");
        }
    }

    /**
     * Unbinds only when a reference is held; otherwise it just logs. A reference stored through
     * setDeviceService without a bind still leads to an unbindService attempt here.
     */
    public void unBindDeviceService()
    {
        if (deviceService != null)
        {
            try
            {
                // unbindService throws IllegalArgumentException when this connection is not
                // registered. The catch logs that exception rather than passing it on to the
                // caller.
                unbindService(serviceConnection);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("Scaner", "服务解绑异常：" + e);
            }
            finally
            {
                // Cleared in finally, so the reference is dropped even when unbind throws, and a
                // later bindDeviceService call is free to bind again.
                deviceService = null;
            }
        }
        else
        {
            Log.e("Scaner", "---DeviceService服务未启动---");
        }
    }

    /**
     * Reports only whether a reference is held and makes no call across the binder. A service
     * process that has died still counts as initialised until onServiceDisconnected clears the
     * field.
     */
    public Boolean isDeviceInit()
    {
        try
        {
            if (deviceService != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Static, so the N900 print jobs fetch the binder through the class rather than through this
     * instance. It returns null whenever no connection is stored.
     */
    public static IDeviceService getDeviceService()
    {
        return deviceService;
    }

    /**
     * Replaces the shared reference directly. isDeviceInit and the print jobs see the new value at
     * once, and unBindDeviceService will try to unbind whenever it is non-null.
     */
    public static void setDeviceService(IDeviceService deviceService)
    {
        PayApp.deviceService = deviceService;
    }

    /**
     * Issues the bind from a new thread instead of the caller's. The thread checks the static
     * reference and then calls bindService, whose result still arrives on the main thread. The
     * outer catch covers a failure to start the thread, and the inner one covers exceptions from
     * the bind.
     */
    public void initDevice()
    {
        try
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A held reference means a connection already exists, so the thread logs
                        // and skips a second bind.
                        if (PayApp.getDeviceService() != null)
                        {
                            Log.e("Scaner", "服务已绑定，不可再绑定");
                        }
                        else
                        {
                            bindDeviceService();//绑定服务
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Scaner", "初始化设备控制器异常：" + e);
                    }
                }
            }).start();
        }
        catch (Exception e)
        {
            Log.e("Scaner", "初始化设备异常：" + e);
        }
    }

    /**
     * Reads a string from the application's manifest meta-data. Any exception, including a null
     * metaData bundle when the manifest declares none, is printed and turned into "" instead of
     * reaching the caller.
     */
    public static String getMetaDataString(Context context, String key)
    {
        try
        {
            // Uses the application context for both the package manager and the package name, so
            // any Context passed in gives the same answer.
            ApplicationInfo appInfo = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString returns null for a key that is absent, so a missing key yields null
            // here, not the "" that the catch returns.
            return appInfo.metaData.getString(key);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Always returns true, because aidl is private and assigned only at its declaration.
     */
    protected boolean isAidl()
    {
        return aidl;
    }

    @Override
    public void onTerminate()
    {
        // Android calls onTerminate only in emulated processes and never on production devices.
        // The disconnect runs for every model, whether or not a V1 connection was made.
        AidlUtil.getInstance().disconnectPrinterService(this);
        super.onTerminate();
    }

    //打印小票
    public void printTicket(String transactionId, String platformName, String merchantName,
                            String merchantAddress, String merchantTel, String cashierName, String bursarName,
                            String payType, String nickname, String openId, String out_trade_no,
                            String orderAmount, String orderTime, boolean isYajin)
    {
        // Prints a sale receipt, or a deposit receipt when isYajin is true. The parameters
        // platformName, merchantName, cashierName and bursarName shadow the fields of the same
        // names, so only the arguments reach the paper. V1 calls AidlUtil on the caller's thread.
        // N900 queues the job on printQueue and returns at once.
        if (model.equals("M2"))
        {
            // 该机型不打印
        }
        else if (model.equals("V1"))
        {
            // Reconnects through the base context when the V1 service is down. The print calls
            // follow straight away on this thread.
            if (!AidlUtil.getInstance().isConnect())
            {
                AidlUtil.getInstance().connectPrinterService(this.getBaseContext());
            }
            //标题
            String blank = " ";
            // Right-aligns the title in a 31-character field: blank starts as one space and gains
            // 30 − length more. For example, a 7-character name gets 1 + 23 = 24 spaces in front.
            // A name of 30 or more characters gets only the single space, and a null platformName
            // throws here.
            for (int i = 0; i < 30 - platformName.length();i++)
                blank += " ";
            AidlUtil.getInstance().printLine(blank + platformName, 32, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // isYajin changes only this heading and the pay-type suffix below. Every other line is
            // the same for sale and deposit receipts.
            AidlUtil.getInstance().printLine((isYajin ? "押金凭证" : "支付凭证") + "          PAYER COPY", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            //收款单位基本信息
            AidlUtil.getInstance().printLine("商户名称：" + merchantName, 24, false, false);
            AidlUtil.getInstance().printLine("商户地址：" + merchantAddress, 24, false, false);
            AidlUtil.getInstance().printLine("商户电话：" + merchantTel, 24, false, false);
            AidlUtil.getInstance().printLine("收银台：" + cashierName, 24, false, false);
            AidlUtil.getInstance().printLine("收银员：" + bursarName, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            //订单信息
            AidlUtil.getInstance().printLine("支付方式：" + payType + (isYajin ? "押金冻结" : "收款"), 24, false, false);
            AidlUtil.getInstance().printLine("付款人：" + nickname, 24, false, false);
            AidlUtil.getInstance().printLine("OPENID：" + openId, 24, false, false);
            AidlUtil.getInstance().printLine("交易单号：" + out_trade_no, 24, false, false);
            AidlUtil.getInstance().printLine("交易金额：￥" + orderAmount, 24, false, false);
            AidlUtil.getInstance().printLine("交易时间：" + orderTime, 24, false, false);
            //公司信息
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("欢迎使用" + platformName, 24, false, false);
            // transactionId is encoded in the barcode. The numeric arguments are passed unchanged
            // to AidlUtil.printBarCode.
            AidlUtil.getInstance().printBarCode(transactionId, 8, 80, 3, 0);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().print1Line();
        }
        else if (model.equals("N900"))
        {
            // Without a stored device-service reference no job is queued. The method logs and
            // returns, so the ticket is lost rather than delayed.
            if (!isDeviceInit())
            {
                Log.e("Printer：", "设备未初始化");
                return;
            }
            if (processingisLocked)
            {
                Log.e("Printer：", "设备被锁定，请等待任务完成");
            }
            //设置任务
            Runnable task = new Runnable()
            {
                // The anonymous Runnable captures the method's parameters, so they must stay
                // effectively final. Reassigning any of them in this method would stop it
                // compiling.
                @Override
                public void run()
                {
                    try
                    {
                        // The printer binder is fetched when the job runs, not when it is queued.
                        // If the service reference has been cleared in between, this line throws a
                        // NullPointerException, and the outer catch logs it and drops the job.
                        printerModule = IPrinter.Stub.asInterface(PayApp.getDeviceService().getPrinter());
                        try
                        {
                            processingisLocked = true;
                            Bundle bundle = new Bundle();
                            // The logo is decoded from resources and re-encoded on every job. PNG
                            // ignores the quality argument of 100, so the bytes sent are lossless.
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf = baos.toByteArray();
                            // One Bundle carries the settings for the whole job, and its keys
                            // persist between calls. After the image, width 500 and height 185
                            // stay in it for every addText, and the barcode later overwrites them
                            // with 40 and 10.
                            bundle.putInt("offset", 0);
                            bundle.putInt("width", 500);
                            bundle.putInt("height", 185);
                            // The logo takes the place of the V1 branch's padded title; no
                            // platformName title line is added on N900.
                            printerModule.addImage(bundle, buf);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, (isYajin ? "押金凭证" : "支付凭证") + "          PAYER COPY");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "商户名称："+merchantName);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "商户地址："+merchantAddress);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "商户电话："+merchantTel);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银台："+cashierName);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银员："+bursarName);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "支付方式："+payType+""+(isYajin ? "押金冻结" : "收款"));
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "付款人："+nickname);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "OPENID："+openId);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "交易单号："+out_trade_no);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "交易金额：￥"+orderAmount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "交易时间："+ orderTime);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            // The label differs from V1's closing line. In both branches, the
                            // platformName line comes just before the barcode.
                            printerModule.addText(bundle, "技术支持:"+platformName);
                            bundle.putInt("font", 1);
                            // width 40 and height 10 replace the image's 500 and 185 for the
                            // barcode. align is not put again, so the 0 set for the line above
                            // still applies.
                            bundle.putInt("width", 40);
                            bundle.putInt("height", 10);
                            printerModule.addBarCode(bundle, transactionId);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            // This last separator is added with the barcode's width 40 and height
                            // 10 still in the Bundle, since nothing resets them.
                            printerModule.addText(bundle, "-----------------------------");

                            // Feeds five blank lines after the last text, before the job is
                            // started.
                            printerModule.feedLine(5);
                            processingisLocked = false;
                            // The listener callbacks only log fixed text, and onError's int code
                            // is discarded. Nothing about a finished or failed print reaches the
                            // caller of printTicket.
                            printerModule.startPrint(new PrinterListener.Stub()
                            {
                                @Override
                                public void onFinish() throws RemoteException
                                {
                                    Log.i("Printer", "打印完成");
                                }

                                @Override
                                public void onError(int i) throws RemoteException
                                {
                                    Log.i("Printer", "打印出错");
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            // Any failure while building the job is logged here and the flag is
                            // cleared. This covers a RemoteException from the printer and runtime
                            // errors such as a failed bitmap decode. startPrint is not called for
                            // this job.
                            e.printStackTrace();
                            Log.e("Printer", "添加文本内容异常：" + e);
                            processingisLocked = false;
                        }
                    }
                    catch (Exception e)
                    {
                        // Reached when the service reference is null or getPrinter fails. The flag
                        // has not been set yet at that point, so there is nothing to clear.
                        e.printStackTrace();
                        Log.e("Printer", "获取打印模块异常");
                    }

                }
            };
            // 运行并执行任务
            printQueue.execute(task);
        }

    }

    //打印退款凭证
    public void printRefundTicket(String out_refund_no, String platformName, String merchantName,
                                  String merchantAddress, String merchantTel, String cashierName, String bursarName, String refund_id,
                                  String create_time, String proposer, String approver, String payTime, String sum_refund_money,
                                  String orderAmount, String refund_money, String desc, String refund_time, String approval_time,
                                  String out_trade_no, String nickname, String openId, String transactionId, String money,
                                  String orderTime, boolean is_consume, boolean is_revoked)
    {
        // Prints a refund-related voucher. Model routing matches printTicket: M2 and unmatched
        // models print nothing, V1 prints on the calling thread, and N900 queues a job. On both
        // printers the receipt content depends on is_consume and is_revoked.
        if (model.equals("M2"))
        {
            // 该机型不打印
        }
        else if (model.equals("V1"))
        {
            if (!AidlUtil.getInstance().isConnect())
            {
                AidlUtil.getInstance().connectPrinterService(this.getBaseContext());
            }
            //标题
            AidlUtil.getInstance().printLine(platformName, 32, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // is_consume wins when both flags are true. With neither flag set, no heading line is
            // printed and the voucher opens with the refund number.
            if (is_consume)
                AidlUtil.getInstance().printLine("消费凭证   ", 24, false, false);
            else if (is_revoked)
                AidlUtil.getInstance().printLine("撤单凭证   ", 24, false, false);
            // The refund-number line prints on every voucher, including consume and revoke
            // vouchers.
            AidlUtil.getInstance().printLine("退款凭证   单号：" + out_refund_no, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            //收款单位基本信息
            AidlUtil.getInstance().printLine("申请人：" + proposer, 24, false, false);
            AidlUtil.getInstance().printLine("申请时间：" + create_time, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("支付号：" + transactionId, 24, false, false);
            AidlUtil.getInstance().printLine("收银单位：" + merchantName, 24, false, false);
            AidlUtil.getInstance().printLine("收银台：" + cashierName, 24, false, false);
            AidlUtil.getInstance().printLine("收银金额：" + money, 24, false, false);
            AidlUtil.getInstance().printLine("收银时间：" + payTime, 24, false, false);
            // The body splits on is_consume alone. Consume vouchers show the consumed and refunded
            // amounts, and every other voucher, revoked ones included, shows the refunded totals
            // and the approval details.
            if (is_consume)
            {
                // The consumed amount is money − refund_money in float. For example, "100.00" and
                // "30.50" give 69.5, printed as "69.50". Non-numeric or null text throws
                // NumberFormatException on the caller's thread, after the lines above were already
                // sent.
                float ll = Float.valueOf(money) - Float.valueOf(refund_money);
                AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
                // String.format without a Locale follows the device default, so a locale that uses
                // a comma as the decimal mark prints "69,50".
                AidlUtil.getInstance().printLine("消费金额：" + String.format("%.2f", ll), 24, false, false);
                AidlUtil.getInstance().printLine("退款金额：" + refund_money, 24, false, false);
                AidlUtil.getInstance().printLine("收款人：" + nickname, 24, false, false);
                AidlUtil.getInstance().printLine("备注：" + desc, 24, false, false);
                // The consume-time line prints refund_time. approver, approval_time and refund_id
                // appear only on the other branch.
                AidlUtil.getInstance().printLine("消费时间：" + refund_time, 24, false, false);
            }
            else
            {
                // sum_refund_money and refund_money print exactly as given; only the consume
                // branch does arithmetic.
                AidlUtil.getInstance().printLine("已退金额：" + sum_refund_money, 24, false, false);
                AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
                AidlUtil.getInstance().printLine("本单退款：" + refund_money, 24, false, false);

                AidlUtil.getInstance().printLine("收款人：" + nickname, 24, false, false);
                AidlUtil.getInstance().printLine("退款原因：" + desc, 24, false, false);
                AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
                AidlUtil.getInstance().printLine("审批人：" + approver, 24, false, false);
                AidlUtil.getInstance().printLine("审批时间：" + approval_time, 24, false, false);
                AidlUtil.getInstance().printLine("退款单号：" + refund_id, 24, false, false);
                AidlUtil.getInstance().printLine("退款时间：" + refund_time, 24, false, false);
            }
            //公司信息
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("欢迎使用" + platformName, 24, false, false);
            AidlUtil.getInstance().print1Line();
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().print1Line();
        }
        else if (model.equals("N900"))
        {
            // The same guard as printTicket: with no stored service reference the refund voucher
            // is not queued and is lost.
            if (!isDeviceInit())
            {
                Log.e("Printer：", "设备未初始化");
                return;
            }
            if (processingisLocked)
            {
                Log.e("Printer：", "设备被锁定，请等待任务完成");
            }
            //设置任务
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {

                    try
                    {
                        // The job follows the same shape as printTicket: fetch the printer, add
                        // the logo, add the lines, feed, then start. Failures are caught in the
                        // same two layers, and there is no barcode, so width 500 and height 185
                        // stay in the Bundle throughout.
                        printerModule = IPrinter.Stub.asInterface(PayApp.getDeviceService().getPrinter());
                        try
                        {
                            processingisLocked = true;
                            Bundle bundle = new Bundle();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf = baos.toByteArray();
                            bundle.putInt("offset", 0);
                            bundle.putInt("width", 500);
                            bundle.putInt("height", 185);
                            printerModule.addImage(bundle, buf);
                            // The N900 headings follow the same precedence as V1: is_consume
                            // before is_revoked, and neither flag adds no heading.
                            if (is_consume)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "消费凭证");
                            }
                            else if (is_revoked)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "撤单凭证");
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款凭证 单号：" + out_refund_no);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "申请人：" + proposer);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "申请时间：" + create_time);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "支付号：" + transactionId);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银单位：" + merchantName);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银台：" + cashierName);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银金额：" + money);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银时间：" + payTime);
                            if (is_consume)
                            {
                                // The same subtraction as the V1 branch. Here a
                                // NumberFormatException is caught by the inner catch, so the job
                                // is dropped with nothing started and the caller's thread never
                                // sees the exception.
                                float ll = Float.valueOf(money) - Float.valueOf(refund_money);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "-----------------------------");
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "消费金额：" + String.format("%.2f", ll));
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "退款金额：" + refund_money);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "收款人：" + nickname);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "备注：" + desc);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "消费时间：" + refund_time);
                            }
                            else
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "已退金额：" + sum_refund_money);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "-----------------------------");
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "本单退款：" + refund_money);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "收款人：" + nickname);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "退款原因：" + desc);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "-----------------------------");
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "审批人：" + approver);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "审批时间：" + approval_time);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "退款单号：" + refund_id);
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, "退款时间：" + refund_time);
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            // align switches to 1 for the footer only. This is the last text line,
                            // so no later line inherits the 1 that now sits in the Bundle.
                            bundle.putInt("align", 1);
                            printerModule.addText(bundle, "技术支持:" + platformName);
                            printerModule.feedLine(5);
                            processingisLocked = false;
                            printerModule.startPrint(new PrinterListener.Stub()
                            {
                                @Override
                                public void onFinish() throws RemoteException
                                {
                                    Log.i("Printer", "打印完成");
                                }

                                @Override
                                public void onError(int i) throws RemoteException
                                {
                                    Log.i("Printer", "打印出错");
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("Printer", "添加文本内容异常：" + e);
                            processingisLocked = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Printer", "获取打印模块异常");
                    }

                }
            };

            // 运行并执行任务
            printQueue.execute(task);
        }
    }

    //打印汇总单
    public void printTotal(String company_name, String payCount, String payAmount, String wxCount, String wxAmount,
                           String aliCount, String aliAmount, String cashier_name, String bursar_name, String nowTime,
                           List<String> list_pay, String refundCount, String refundAmount, String wxRefundCount,
                           String wxRefundAmount, String aliRefundCount, String aliRefundAmount, String amount,
                           List<String> list_refund)
    {
        // Prints a shift summary: payment and refund counts and amounts, then one line per entry
        // of list_pay and list_refund. The figures print as given, and only the per-channel net
        // lines are computed here. Null lists throw when they are iterated, and empty lists leave
        // only their headings.
        if (model.equals("M2"))
        {
            // 该机型不打印
        }
        else if (model.equals("V1"))
        {
            if (!AidlUtil.getInstance().isConnect())
            {
                AidlUtil.getInstance().connectPrinterService(this.getBaseContext());
            }
            //标题
            AidlUtil.getInstance().printLine(company_name, 32, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // nowTime is printed next to the heading exactly as given; nothing here formats or
            // checks it.
            AidlUtil.getInstance().printLine("收银明细         " + nowTime, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            //统计信息
            AidlUtil.getInstance().printLine("收银台：" + cashier_name, 24, false, false);
            AidlUtil.getInstance().printLine("收银员：" + bursar_name, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("收银笔数：" + payCount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxCount + "笔，支付宝：" + aliCount + "笔", 24, false, false);
            AidlUtil.getInstance().printLine("收银总额：" + payAmount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxAmount + "元，支付宝：" + aliAmount + "元", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("退款笔数：" + refundCount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxRefundCount + "笔，支付宝：" + aliRefundCount + "笔", 24, false, false);
            AidlUtil.getInstance().printLine("退款总额：" + refundAmount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxRefundAmount + "元，支付宝：" + aliRefundAmount + "元", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // amount is printed as the caller supplies it and is not checked against the
            // per-channel nets computed below.
            AidlUtil.getInstance().printLine("收款净额：" + amount, 24, false, false);
            // WeChat net is wxAmount − wxRefundAmount formatted to two places, e.g. "120.50" and
            // "20.25" give "100.25", and the Alipay net likewise. Non-numeric or null amounts throw
            // here on the caller's thread after the earlier lines were already sent.
            AidlUtil.getInstance().printLine("微信：" + String.format("%.2f", Float.valueOf(wxAmount) - Float.valueOf(wxRefundAmount)) + "元，支付宝：" +
                    String.format("%.2f", Float.valueOf(aliAmount) - Float.valueOf(aliRefundAmount)) + "元", 24, false, false);
            AidlUtil.getInstance().printLine("---------收银明细-------------", 24, false, false);
            // Each entry goes out as one printLine call at size 24, with no wrapping or trimming
            // in this class.
            for (String i : list_pay)
            {
                AidlUtil.getInstance().printLine(i, 24, false, false);
            }
            AidlUtil.getInstance().printLine("----------退款明细------------", 24, false, false);
            for (String i : list_refund)
            {
                AidlUtil.getInstance().printLine(i, 24, false, false);
            }
            //公司信息
            AidlUtil.getInstance().printLine("欢迎使用" + company_name, 24, false, false);
            // print3Line closes the summary, whereas the single tickets close with print1Line.
            AidlUtil.getInstance().print3Line();
        }
        else if (model.equals("N900"))
        {
            if (!isDeviceInit())
            {
                Log.e("Printer：", "设备未初始化");
                return;
            }
            if (processingisLocked)
            {
                Log.e("Printer：", "设备被锁定，请等待任务完成");
            }
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {

                    try
                    {
                        // The printer binder is fetched on the print thread, as in the other N900
                        // jobs. A cleared service reference ends in the outer catch.
                        printerModule = IPrinter.Stub.asInterface(PayApp.getDeviceService().getPrinter());
                        try
                        {
                            processingisLocked = true;
                            Bundle bundle = new Bundle();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf = baos.toByteArray();
                            bundle.putInt("offset", 0);
                            bundle.putInt("width", 500);
                            bundle.putInt("height", 185);
                            printerModule.addImage(bundle, buf);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            // The N900 sheet has no company_name title line. The logo stands in
                            // its place, and company_name appears only in the footer.
                            printerModule.addText(bundle, "收银明细         " + nowTime);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银台：" + cashier_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银员：" + bursar_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银笔数：" + payCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxCount + "笔，支付宝：" + aliCount + "笔");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银总额：" + payAmount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxAmount + "元，支付宝：" + aliAmount + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款笔数：" + refundCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxRefundCount + "笔，支付宝：" + aliRefundCount + "笔");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款总额：" + refundAmount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxRefundAmount + "元，支付宝：" + aliRefundAmount + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收款净额：" + amount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            // Here the net computation runs on the print thread. A bad amount
                            // drops the whole job in the inner catch instead of throwing to the
                            // caller.
                            printerModule.addText(bundle, "微信：" + String.format("%.2f", Float.valueOf(wxAmount) - Float.valueOf(wxRefundAmount)) + "元，支付宝：" +
                                    String.format("%.2f", Float.valueOf(aliAmount) - Float.valueOf(aliRefundAmount)) + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "---------收银明细-------------");
                            // list_pay and list_refund are read when the job runs, not when
                            // printTotal is called. A caller that changes a list after this method
                            // returns changes what is printed.
                            for (String i : list_pay)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, i);
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "----------退款明细------------");
                            for (String i : list_refund)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, i);
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            // Only the footer is centred with align 1, and it is the last text
                            // line of the job.
                            bundle.putInt("align", 1);
                            printerModule.addText(bundle, "技术支持:" + company_name);
                            printerModule.feedLine(5);
                            processingisLocked = false;
                            printerModule.startPrint(new PrinterListener.Stub()
                            {
                                @Override
                                public void onFinish() throws RemoteException
                                {
                                    Log.i("Printer", "打印完成");
                                }

                                @Override
                                public void onError(int i) throws RemoteException
                                {
                                    Log.i("Printer", "打印出错");
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("Printer", "添加文本内容异常：" + e);
                            processingisLocked = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Printer", "获取打印模块异常");
                    }

                }
            };

            // 运行并执行任务
            printQueue.execute(task);
        }
    }

    //打印筛选全部单
    public void printSearchTotal(String company_name, String payCount, String payAmount, String wxCount, String wxAmount,
                                 String aliCount, String aliAmount, String posCount, String posAmount, String cashier_name, String bursar_name,
                                 String from, String to, String refundCount, String refundAmount, String wxRefundCount,
                                 String wxRefundAmount, String aliRefundCount, String aliRefundAmount, String posRefundCount,
                                 String posRefundAmount, String amount)
    {
        // Prints a summary for the range from to to. V1 prints WeChat and Alipay figures only,
        // while the N900 branch adds POS counts, amounts and a POS net. posCount, posAmount,
        // posRefundCount and posRefundAmount therefore matter only on N900.
        if (model.equals("M2"))
        {
            // 该机型不打印
        }
        else if (model.equals("V1"))
        {
            if (!AidlUtil.getInstance().isConnect())
            {
                AidlUtil.getInstance().connectPrinterService(this.getBaseContext());
            }
            //标题
            AidlUtil.getInstance().printLine(company_name, 32, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // The heading carries trailing spaces and no time. from and to follow on their own
            // lines, exactly as given.
            AidlUtil.getInstance().printLine("交易汇总单        ", 24, false, false);
            AidlUtil.getInstance().printLine("开始：" + from, 24, false, false);
            AidlUtil.getInstance().printLine("结束：" + to, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            //统计信息
            AidlUtil.getInstance().printLine("收银台：" + cashier_name, 24, false, false);
            AidlUtil.getInstance().printLine("收银员：" + bursar_name, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("收银笔数：" + payCount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxCount + "笔，支付宝：" + aliCount + "笔", 24, false, false);
            AidlUtil.getInstance().printLine("收银总额：" + payAmount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxAmount + "元，支付宝：" + aliAmount + "元", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("退款笔数：" + refundCount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxRefundCount + "笔，支付宝：" + aliRefundCount + "笔", 24, false, false);
            AidlUtil.getInstance().printLine("退款总额：" + refundAmount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxRefundAmount + "元，支付宝：" + aliRefundAmount + "元", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("收款净额：" + amount, 24, false, false);
            // The WeChat and Alipay nets are computed as in printTotal. A non-numeric amount
            // throws here on the caller's thread, after the earlier lines were sent.
            AidlUtil.getInstance().printLine("微信：" + String.format("%.2f", Float.valueOf(wxAmount) - Float.valueOf(wxRefundAmount)) + "元，支付宝：" +
                    String.format("%.2f", Float.valueOf(aliAmount) - Float.valueOf(aliRefundAmount)) + "元", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            //公司信息
            AidlUtil.getInstance().printLine("欢迎使用" + company_name, 24, false, false);
            AidlUtil.getInstance().print3Line();
        }
        else if (model.equals("N900"))
        {
            if (!isDeviceInit())
            {
                Log.e("Printer：", "设备未初始化");
                return;
            }
            if (processingisLocked)
            {
                Log.e("Printer：", "设备被锁定，请等待任务完成");
            }
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {

                    try
                    {
                        printerModule = IPrinter.Stub.asInterface(PayApp.getDeviceService().getPrinter());
                        try
                        {
                            processingisLocked = true;
                            Bundle bundle = new Bundle();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf = baos.toByteArray();
                            bundle.putInt("offset", 0);
                            bundle.putInt("width", 500);
                            bundle.putInt("height", 185);
                            printerModule.addImage(bundle, buf);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "交易汇总单");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "开始：" + from);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "结束：" + to);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银台：" + cashier_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银员：" + bursar_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银笔数：" + payCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxCount + "笔，支付宝：" + aliCount + "笔");
                            // No font or align is put before this line. It reuses the font 1 and
                            // align 0 still in the Bundle from the line above, as the other POS
                            // lines do.
                            printerModule.addText(bundle, "POS：" + posCount + "笔");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银总额：" + payAmount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxAmount + "元，支付宝：" + aliAmount + "元");
                            printerModule.addText(bundle, "POS：" + posAmount + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款笔数：" + refundCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxRefundCount + "笔，支付宝：" + aliRefundCount + "笔");
                            printerModule.addText(bundle, "POS：" + posRefundCount + "笔");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款总额：" + refundAmount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxRefundAmount + "元，支付宝：" + aliRefundAmount + "元");
                            printerModule.addText(bundle, "POS：" + posRefundAmount + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收款净额：" + amount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + String.format("%.2f", Float.valueOf(wxAmount) - Float.valueOf(wxRefundAmount)) + "元，支付宝：" + String.format("%.2f", Float.valueOf(aliAmount) - Float.valueOf(aliRefundAmount)) + "元");
                            // The POS net is posAmount − posRefundAmount to two places; for
                            // example, "50" and "0" give "50.00". A non-numeric POS amount drops
                            // the whole job in the inner catch.
                            printerModule.addText(bundle, "POS：" + String.format("%.2f", Float.valueOf(posAmount) - Float.valueOf(posRefundAmount)) + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 1);
                            printerModule.addText(bundle, "技术支持:" + company_name);
                            printerModule.feedLine(5);
                            processingisLocked = false;
                            printerModule.startPrint(new PrinterListener.Stub()
                            {
                                @Override
                                public void onFinish() throws RemoteException
                                {
                                    Log.i("Printer", "打印完成");
                                }

                                @Override
                                public void onError(int i) throws RemoteException
                                {
                                    Log.i("Printer", "打印出错");
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("Printer", "添加文本内容异常：" + e);
                            processingisLocked = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Printer", "获取打印模块异常");
                    }

                }
            };

            // 运行并执行任务
            printQueue.execute(task);
        }
    }

    //打印收款明细
    public void printSearchRecord(String company_name, String payCount, String payAmount, String wxCount, String wxAmount,
                                  String aliCount, String aliAmount, String posCount, String posAmount, String cashier_name, String bursar_name,
                                  String from, String to, List<String> recordlist, String refundCount, String refundAmount, String wxRefundCount,
                                  String wxRefundAmount, String aliRefundCount, String aliRefundAmount, String posRefundCount,
                                  String posRefundAmount, String amount, List<String> refundlist)
    {
        // Same layout as printSearchTotal plus recordlist and refundlist, printed one entry per
        // line after the net amounts. POS figures are again only on N900.
        if (model.equals("M2"))
        {
            // 该机型不打印
        }
        else if (model.equals("V1"))
        {
            if (!AidlUtil.getInstance().isConnect())
            {
                AidlUtil.getInstance().connectPrinterService(this.getBaseContext());
            }
            //标题
            AidlUtil.getInstance().printLine(company_name, 32, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // The heading text differs from printSearchTotal's. The rest of the V1 layout matches
            // it up to the two lists.
            AidlUtil.getInstance().printLine("交易汇总         ", 24, false, false);
            AidlUtil.getInstance().printLine("开始：" + from, 24, false, false);
            AidlUtil.getInstance().printLine("结束：" + to, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            //统计信息
            AidlUtil.getInstance().printLine("收银台：" + cashier_name, 24, false, false);
            AidlUtil.getInstance().printLine("收银员：" + bursar_name, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("收银笔数：" + payCount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxCount + "笔，支付宝：" + aliCount + "笔", 24, false, false);
            AidlUtil.getInstance().printLine("收银总额：" + payAmount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxAmount + "元，支付宝：" + aliAmount + "元", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("退款笔数：" + refundCount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxRefundCount + "笔，支付宝：" + aliRefundCount + "笔", 24, false, false);
            AidlUtil.getInstance().printLine("退款总额：" + refundAmount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + wxRefundAmount + "元，支付宝：" + aliRefundAmount + "元", 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("收款净额：" + amount, 24, false, false);
            AidlUtil.getInstance().printLine("微信：" + String.format("%.2f", Float.valueOf(wxAmount) - Float.valueOf(wxRefundAmount)) + "元，支付宝：" +
                    String.format("%.2f", Float.valueOf(aliAmount) - Float.valueOf(aliRefundAmount)) + "元", 24, false, false);
            AidlUtil.getInstance().printLine("---------收银明细-------------", 24, false, false);
            // recordlist entries follow the nets, then refundlist entries. A null list throws
            // here, after the header lines were already sent.
            for (String i : recordlist)
            {
                AidlUtil.getInstance().printLine(i, 24, false, false);
            }
            AidlUtil.getInstance().printLine("----------退款明细------------", 24, false, false);
            for (String i : refundlist)
            {
                AidlUtil.getInstance().printLine(i, 24, false, false);
            }
            //公司信息
            AidlUtil.getInstance().printLine("欢迎使用" + company_name, 24, false, false);
            AidlUtil.getInstance().print3Line();
        }
        else if (model.equals("N900"))
        {
            if (!isDeviceInit())
            {
                Log.e("Printer：", "设备未初始化");
                return;
            }
            if (processingisLocked)
            {
                Log.e("Printer：", "设备被锁定，请等待任务完成");
            }
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {

                    try
                    {
                        // From here the N900 job repeats printSearchTotal's, with the two list
                        // loops added before the footer.
                        printerModule = IPrinter.Stub.asInterface(PayApp.getDeviceService().getPrinter());
                        try
                        {
                            processingisLocked = true;
                            Bundle bundle = new Bundle();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf = baos.toByteArray();
                            bundle.putInt("offset", 0);
                            bundle.putInt("width", 500);
                            bundle.putInt("height", 185);
                            printerModule.addImage(bundle, buf);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "交易汇总");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "开始：" + from);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "结束：" + to);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银台：" + cashier_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银员：" + bursar_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银笔数：" + payCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxCount + "笔，支付宝：" + aliCount + "笔");
                            // Like the other POS lines, this reuses the font and align left in the
                            // Bundle by the previous put.
                            printerModule.addText(bundle, "POS：" + posCount + "笔");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银总额：" + payAmount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxAmount + "元，支付宝：" + aliAmount + "元");
                            printerModule.addText(bundle, "POS：" + posAmount + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款笔数：" + refundCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxRefundCount + "笔，支付宝：" + aliRefundCount + "笔");
                            printerModule.addText(bundle, "POS：" + posRefundCount + "笔");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款总额：" + refundAmount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + wxRefundAmount + "元，支付宝：" + aliRefundAmount + "元");
                            printerModule.addText(bundle, "POS：" + posRefundAmount + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收款净额：" + amount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "微信：" + String.format("%.2f", Float.valueOf(wxAmount) - Float.valueOf(wxRefundAmount)) + "元，支付宝：" + String.format("%.2f", Float.valueOf(aliAmount) - Float.valueOf(aliRefundAmount)) + "元");
                            printerModule.addText(bundle, "POS：" + String.format("%.2f", Float.valueOf(posAmount) - Float.valueOf(posRefundAmount)) + "元");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "---------收银明细-------------");
                            // The lists are read on printQueue when the job runs, so changes made
                            // to them after this method returns show up on paper.
                            for (String i : recordlist)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, i);
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "----------退款明细------------");
                            for (String i : refundlist)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, i);
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 1);
                            printerModule.addText(bundle, "技术支持:" + company_name);
                            printerModule.feedLine(5);
                            processingisLocked = false;
                            printerModule.startPrint(new PrinterListener.Stub()
                            {
                                @Override
                                public void onFinish() throws RemoteException
                                {
                                    Log.i("Printer", "打印完成");
                                }

                                @Override
                                public void onError(int i) throws RemoteException
                                {
                                    Log.i("Printer", "打印出错");
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("Printer", "添加文本内容异常：" + e);
                            processingisLocked = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Printer", "获取打印模块异常");
                    }

                }
            };

            // 运行并执行任务
            printQueue.execute(task);
        }
    }

    //打印月交易汇总（收款单）
    public void printMonthlyPay(String monthlyPayCount, String monthlyPayTotal, String nowTime, String bursar_name, String from, String to,
                               List<String> monthlyPayMerchantList)
    {
        // Prints a period summary of payments: the period, the bursar, the count and the total,
        // then one line per entry of monthlyPayMerchantList. The counts and totals print as given,
        // with no arithmetic.
        if (model.equals("M2"))
        {
            // 该机型不打印
        }
        else if (model.equals("V1"))
        {
            if (!AidlUtil.getInstance().isConnect())
            {
                AidlUtil.getInstance().connectPrinterService(this.getBaseContext());
            }
            // The title uses the merchantName field, not an argument, so it shows whichever
            // merchant is set on the app. The "[收银]" prefix marks the payments sheet, against
            // "[退款]" in printMonthlyRefund. The N900 branch of this method prints no merchant line
            // at all.
            AidlUtil.getInstance().printLine("[收银]" + merchantName, 32, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // from and to are joined on one line as given, with no check on their order or format.
            AidlUtil.getInstance().printLine("期间：" + from + " 至 " + to, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("收银员：" + bursar_name, 24, false, false);
            AidlUtil.getInstance().printLine("收银笔数：" + monthlyPayCount, 24, false, false);
            AidlUtil.getInstance().printLine("收银总额：" + monthlyPayTotal, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // Each merchant entry is one line. A null list throws here on the caller's thread
            // after the header was sent.
            for (String i : monthlyPayMerchantList)
            {
                AidlUtil.getInstance().printLine(i, 24, false, false);
            }
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // V1 ends with a thank-you line naming platformName, then print3Line, then a final
            // separator after the feed.
            AidlUtil.getInstance().printLine("感谢使用" + platformName, 24, false, false);
            AidlUtil.getInstance().print3Line();
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
        }
        else if (model.equals("N900"))
        {
            if (!isDeviceInit())
            {
                Log.e("Printer：", "设备未初始化");
                return;
            }
            if (processingisLocked)
            {
                Log.e("Printer：", "设备被锁定，请等待任务完成");
            }
            // The job is passed to execute inline rather than through a local variable, but it
            // follows the same shape as the other N900 jobs.
            printQueue.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        printerModule = IPrinter.Stub.asInterface(PayApp.getDeviceService().getPrinter());
                        try
                        {
                            processingisLocked = true;
                            Bundle bundle = new Bundle();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf = baos.toByteArray();
                            bundle.putInt("offset", 0);
                            bundle.putInt("width", 500);
                            bundle.putInt("height", 185);
                            printerModule.addImage(bundle, buf);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            // There is no heading line, so the period follows the logo directly.
                            printerModule.addText(bundle, "期间：" + from + " 至 " + to);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银员：" + bursar_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银笔数：" + monthlyPayCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "收银总额：" + monthlyPayTotal);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            // The list is read when the job runs. An empty list leaves the two
                            // separators back to back.
                            for (String i : monthlyPayMerchantList)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, i);
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 1);
                            // platformName here is the field set from app_name in onCreate,
                            // because this method has no parameter of that name.
                            printerModule.addText(bundle, "技术支持:" + platformName);
                            printerModule.feedLine(5);
                            processingisLocked = false;
                            printerModule.startPrint(new PrinterListener.Stub()
                            {
                                @Override
                                public void onFinish() throws RemoteException
                                {
                                    Log.i("Printer", "打印完成");
                                }

                                @Override
                                public void onError(int i) throws RemoteException
                                {
                                    Log.i("Printer", "打印出错");
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("Printer", "添加文本内容异常：" + e);
                            processingisLocked = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Printer", "获取打印模块异常");
                    }
                }
            });
        }
    }

    //打印月交易汇总（退款单）
    public void printMonthlyRefund(String monthlyRefundCount, String monthlyRefundTotal, String nowTime, String bursar_name,
                                  String from, String to, List<String> monthlyRefundMerchantList)
    {
        // Refund counterpart of printMonthlyPay. bursar_name is printed as the applicant, and the
        // header reads the merchantName and platformName fields.
        if (model.equals("M2"))
        {
            // 该机型不打印
        }
        else if (model.equals("V1"))
        {
            if (!AidlUtil.getInstance().isConnect())
            {
                AidlUtil.getInstance().connectPrinterService(this.getBaseContext());
            }
            AidlUtil.getInstance().printLine("[退款]" + merchantName, 32, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("期间：" + from + " 至 " + to, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("申请人：" + bursar_name, 24, false, false);
            AidlUtil.getInstance().printLine("退款笔数：" + monthlyRefundCount, 24, false, false);
            AidlUtil.getInstance().printLine("退款总额：" + monthlyRefundTotal, 24, false, false);
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            // Entries print one per line as given. An empty list leaves the separators at either
            // side of the loop back to back.
            for (String i : monthlyRefundMerchantList)
            {
                AidlUtil.getInstance().printLine(i, 24, false, false);
            }
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
            AidlUtil.getInstance().printLine("感谢使用" + platformName, 24, false, false);
            AidlUtil.getInstance().print3Line();
            AidlUtil.getInstance().printLine("-----------------------------", 24, false, false);
        }
        else if (model.equals("N900"))
        {
            if (!isDeviceInit())
            {
                Log.e("Printer：", "设备未初始化");
                return;
            }
            if (processingisLocked)
            {
                Log.e("Printer：", "设备被锁定，请等待任务完成");
            }
            // The same job shape as printMonthlyPay's, with refund counts and totals in place of
            // payments.
            printQueue.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        printerModule = IPrinter.Stub.asInterface(PayApp.getDeviceService().getPrinter());
                        try
                        {
                            processingisLocked = true;
                            Bundle bundle = new Bundle();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf = baos.toByteArray();
                            bundle.putInt("offset", 0);
                            bundle.putInt("width", 500);
                            bundle.putInt("height", 185);
                            printerModule.addImage(bundle, buf);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            // Unlike printMonthlyPay, the N900 refund sheet repeats the merchant
                            // line under the logo.
                            printerModule.addText(bundle, "[退款]"+merchantName);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "期间：" + from + " 至 " + to);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "申请人：" + bursar_name);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款笔数：" + monthlyRefundCount);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "退款总额：" + monthlyRefundTotal);
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            for (String i : monthlyRefundMerchantList)
                            {
                                bundle.putInt("font", 1);
                                bundle.putInt("align", 0);
                                printerModule.addText(bundle, i);
                            }
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 0);
                            printerModule.addText(bundle, "-----------------------------");
                            bundle.putInt("font", 1);
                            bundle.putInt("align", 1);
                            printerModule.addText(bundle, "技术支持:" + platformName);
                            printerModule.feedLine(5);
                            processingisLocked = false;
                            printerModule.startPrint(new PrinterListener.Stub()
                            {
                                @Override
                                public void onFinish() throws RemoteException
                                {
                                    Log.i("Printer", "打印完成");
                                }

                                @Override
                                public void onError(int i) throws RemoteException
                                {
                                    Log.i("Printer", "打印出错");
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("Printer", "添加文本内容异常：" + e);
                            // Clears the flag and logs. startPrint is not called, so nothing from
                            // this job prints.
                            processingisLocked = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Printer", "获取打印模块异常");
                    }
                }
            });
        }
    }

    /**
     * 拼接URL
     *
     * @param activity 控制器
     * @param query    查询字符串
     */
    public String getUrl(String activity, String query)
    {
        // Concatenates with no separator or encoding. For example, site + "order/list" with query
        // "page=2" gives site + "order/list?page=2". activity must carry its own path, and query
        // its own escaping.
        String url = site + activity;
        // An empty query adds no "?". A null query throws NullPointerException, because equals is
        // called on it.
        if (!query.equals(""))
        {
            url += "?" + query;
        }
        return url;
    }

    public String getAndroidId(Context context)
    {
        // Returns the Settings.Secure ANDROID_ID read through the given context's content
        // resolver. onCreate passes the application itself.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 检查网络
     */
    public boolean isNetworkConnected(Context context)
    {
        // Returns false for a null context or when there is no active network. Otherwise the
        // active network's isAvailable decides the result, which does not show that the network
        // actually reaches the server.
        if (context != null)
        {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission and throws
            // SecurityException without it.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null)
            {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Tells the user that a request failed or its reply could not be read. Callable from OkHttp's
     * worker thread: the dialog is shown on the activity's UI thread.
     */
    public void showFailure(final Activity activity, final Exception e)
    {
        // activity must be non-null, or this line throws before anything is posted. e.getMessage()
        // can be null, in which case the dialog shows only its title and button.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The confirm button has a null listener, so tapping it just dismisses the dialog.
                new AlertDialog.Builder(activity).setTitle("请求失败").setMessage(e.getMessage())
                        .setPositiveButton("确定", null).create().show();
            }
        });
    }

    /**
     * 将字符串转为日期
     */
    public static Date strToDateLong(String strTime)
    {
        // Uses the pattern yyyy-MM-dd HH:mm:ss in the default locale and time zone.
        // SimpleDateFormat is lenient by default, so a month of 13 rolls over into the following
        // year instead of failing.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        // The ParsePosition form returns null instead of throwing when the text does not match. It
        // also ignores characters after the parsed part, so trailing text still parses.
        Date strtodate = formatter.parse(strTime, pos);
        return strtodate;
    }

    /**
     * 获得支付方式名称
     */
    public static String getPayTypeName(String type)
    {
        // Maps "wx", "alipay", "pos" and "cash" to display names. Any other code falls through to
        // the same name as "cash", and a null type throws NullPointerException.
        if (type.equals("wx"))
            return "微信";
        else if (type.equals("alipay"))
            return "支付宝";
        else if (type.equals("pos"))
            return "POS机";
        else if (type.equals("cash"))
            return "现金";
        return "现金";
    }

    /**
     * 语音播报
     */
    @Override
    public void onInit(int status)
    {
        // Sets Chinese only after the engine reports SUCCESS. An init failure is silent, and speak
        // still calls the engine later because mTts is non-null.
        if (status == TextToSpeech.SUCCESS)
        {
            int result = mTts.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
            {
                // Shown when setLanguage reports missing data or no support. Other results, such
                // as a country-level fallback, pass silently.
                Toast.makeText(this, "未安装语音引擎，请安装并启用讯飞语音+", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void speak(String s)
    {
        // Skips the new text while something is already speaking, so an announcement that arrives
        // mid-sentence is dropped rather than queued. Because of this check, QUEUE_FLUSH never
        // cuts off a sentence in progress.
        if (mTts != null && !mTts.isSpeaking())
        {
            mTts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
}
