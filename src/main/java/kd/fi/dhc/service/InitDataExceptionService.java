/*
 * Saves one dhc_initexception record per initialisation failure: where it happened, the message,
 * the arguments as JSON, the stack text and the time.
 */
package kd.fi.dhc.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 初始化异常记录服务
 */
public class InitDataExceptionService {

    /**
     * Builds and saves a dhc_initexception record at once through SaveServiceHelper, so every call
     * adds a new record and none is updated; throwable must not be null because its stack trace is
     * printed before any field is set.
     */
    public void saveException(String entityNumber, String className, String methodName, Throwable throwable, String message,
                              String args, boolean needRetry, Long billAccessedId) {
        // The stack trace is captured as text through a StringWriter so it fits the stacktrace
        // field; createtime is the moment of saving, not the moment of the failure.
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("dhc_initexception");
        record.set("entitynumber", entityNumber);
        record.set("classname", className);
        record.set("methodname", methodName);
        record.set("message", message);
        record.set("args", args);
        record.set("stacktrace", stack.toString());
        record.set("needretry", needRetry);
        record.set("billaccessed", billAccessedId);
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
