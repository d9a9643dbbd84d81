package app.utils.init;

import android.content.Context;

public class InitAppValue {

    // global shared context
    private static Context appContext;

    /**
     * InitApplication passes itself in onCreate, so the stored context is the application and
     * lasts as long as the process.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }
    // test environment
    private boolean testEnvironment;
    // show debug toast
    private boolean debugToast;
    // show debug log
    private boolean debugLog;
    // show debug data
    private boolean debugData;
    // unit testing
    private boolean unitTest;
    // charset
    private String charset;
    // generate the log file
    private boolean createFileLog;
    // the path of generated log file
    private String fileLogPath;
    // write system crashes to the log file
    private boolean openSystemCrash;
    // send errors by email
    private boolean sendErrorToEmail;
    // mail host url
    private String sendMailHostUrl;
    // sender of the email
    private String sendMailUserName;
    // sender's email password
    private String sendMailPassword;
    // receiver of the email
    private String receiveMailUserName;


    /**
     * Lists every field, including the mail account fields.
     */
    @Override
    public String toString() {
        return "InitAppValue [isTestEnvironment=" + testEnvironment
                + ", isDebugToast=" + debugToast + ", isDebugLog=" + debugLog
                + ", isDebugData=" + debugData + ", isUnitTest=" + unitTest
                + ", charset=" + charset + ", isCreateFileLog=" + createFileLog
                + ", createFileLogPath=" + fileLogPath + ", isOpenSystemCrash="
                + openSystemCrash + ", isSendErrorToEmail=" + sendErrorToEmail
                + ", sendMailHostUrl=" + sendMailHostUrl
                + ", sendMailUserName=" + sendMailUserName
                + ", sendMailPassWord=" + sendMailPassword
                + ", receiveMailUserName=" + receiveMailUserName + "]";
    }

}
