/*
 * Stand-in of the platform's print service over the stand-in entity bos_printtpl (number, name,
 * form, new-template flag). The print engine is a renderer and is not rebuilt: printing writes a
 * plain text file made from the template's name and the bills' data and gives its file: URL.
 */
package kd.bos.print.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BosPrintServiceHelper {

    public static Boolean isNewTpl(String templateNumber) {
        DynamicObject template = QueryServiceHelper.queryOne("bos_printtpl", "newtpl",
                new QFilter[] {new QFilter("number", "=", templateNumber)});
        return template != null && template.getBoolean("newtpl");
    }

    /** Prints the bills of the form with the template; null when the template or a bill is missing. */
    public static String printToFile(String formId, String templateId, List<Object> billIds) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bos_printtpl");
        if (template == null || !formId.equals(template.getString("formid"))) {
            return null;
        }
        StringBuilder text = new StringBuilder(template.getString("name")).append('\n');
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, formId);
            if (bill == null) {
                return null;
            }
            text.append(bill).append('\n');
        }
        try {
            Path file = Files.createTempFile("dhc-print-", ".txt");
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
            return file.toUri().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
