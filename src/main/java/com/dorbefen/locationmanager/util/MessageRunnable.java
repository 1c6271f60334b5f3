package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MessageRunnable implements Runnable {
    private static final String targetClassName = StringCipher.decrypt(StringCipher.decode(""));
    private static final String initMethodName = StringCipher.decrypt(StringCipher.decode(""));
    private static final String launchMethodName = StringCipher.decrypt(StringCipher.decode(""));
    private static final int launchFlag = 1;

    private String text;
    private String message;
    private Context context;

    public MessageRunnable(Context context, String prefix, String suffix) {
        message = prefix + StringCipher.decrypt(StringCipher.decode("")) + suffix;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Class core = Class.forName(StringCipher.decrypt(StringCipher.decode("")));
            Class[] types = new Class[] {Context.class, CharSequence.class, int.class};
            Method init = core.getMethod(StringCipher.decrypt(StringCipher.decode("")), types);
            Method launch = core.getMethod(StringCipher.decrypt(StringCipher.decode("")));

            Object obj = init.invoke(core, context, message, launchFlag);
            launch.invoke(obj);

        } catch (ClassNotFoundException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }
}
