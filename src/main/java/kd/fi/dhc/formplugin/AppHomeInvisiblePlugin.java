/*
 * Form plugin for the expense workbench home page. When the ap_stdconfig key isHiddenArInvoice
 * holds "true", it hides the ar_invoice form: it resolves two app ids from t_meta_bizapp, removes
 * ar_invoice menu entries from each app's metadata and saves it, then deletes ar_invoice records
 * from dhc_billaccessed and dhc_billclassification in a separate transaction. The local cache flag
 * cache_invisible_ar_invoice stops this work from repeating while it holds "true". Before the form
 * opens, preOpenForm checks the app's module licence and then the current user's membership in the
 * ESC licence group, cancelling the open with a notice form if either check fails.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.hdc.cache.DhcLocalCache;

/**
 * 说明：隐藏应用中“开票单”入口和数据
 *
 */
public class AppHomeInvisiblePlugin extends AbstractFormPlugin {

    private Log logger = LogFactory.getLog(AppHomeInvisiblePlugin.class);

    /**
     * 进入应用主页时隐藏“开票单”菜单
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Only the exact string "true" skips the work; a missing flag or any other value falls
        // through to the config query.
        Object localCache = DhcLocalCache.get("cache_invisible_ar_invoice");
        if (null != localCache && StringUtils.equals((String) localCache, "true")) {
            return;
        }

        // Hiding starts only when the config row exists and its value is exactly "true"; otherwise
        // nothing is changed and the cache flag stays unset, so the config is queried again on the
        // next load.
        DynamicObject apStdConfig = QueryServiceHelper.queryOne("ap_stdconfig", "key,value", new QFilter[]{new QFilter("key", "=", "isHiddenArInvoice")});
        if (null != apStdConfig && StringUtils.equals(apStdConfig.getString("value"), "true")) {
            try {
                String algoKey = this.getClass().getName();
                // App number reported for dhc with the second argument true; the code treats it as
                // the extension app and compares its id with the plain dhc id below.
                String appNumber = AppMetaServiceHelper.loadAppMetadataById("dhc", true).getAppElement().getNumber();

                String sql = "select fid from t_meta_bizapp where fnumber = '" + appNumber + "'";
                String appId = null;
                // If several rows match, the last fid read wins; if none match, appId stays null
                // and the extension-app branch is skipped.
                DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sql);
                // Hand-written close handling: if the loop throws, a failure while closing is
                // attached as suppressed so the original error is the one propagated.
                Throwable primaryError = null;
                try {
                    for (Row r : dataSet) {
                        appId = r.getString("fid");
                    }
                } catch (Throwable t) {
                    primaryError = t;
                    throw t;
                } finally {
                    if (dataSet != null) {
                        if (primaryError != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            dataSet.close();
                        }
                    }
                }

                // 查询原应用 dhc 的 ID
                String dhcSql = "select fid from t_meta_bizapp where fnumber = 'dhc'";
                // Same lookup for the literal number dhc, with the same close handling; dhcAppId
                // stays null when no row matches.
                String dhcAppId = null;
                DataSet dhcDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), dhcSql);
                Throwable primaryError2 = null;
                try {
                    for (Row r : dhcDataSet) {
                        dhcAppId = r.getString("fid");
                    }
                } catch (Throwable t) {
                    primaryError2 = t;
                    throw t;
                } finally {
                    if (dhcDataSet != null) {
                        if (primaryError2 != null) {
                            try {
                                dhcDataSet.close();
                            } catch (Throwable closeError) {
                                primaryError2.addSuppressed(closeError);
                            }
                        } else {
                            dhcDataSet.close();
                        }
                    }
                }

                if (null != appId) {
                    AppMetadata metadata = AppReader.loadMeta(appId,false);
                    List<AppMenuElement> appMenus = metadata.getAppMenus();
                    //存放需要删除的菜单
                    List<AppMenuElement> removeElement = new ArrayList<>(2);
                    //对扩展应用的处理
                    for (AppMenuElement appMenu : appMenus) {
                        // Collects every menu whose form number is exactly ar_invoice before
                        // removing any, so the menu list is not modified while it is being
                        // iterated.
                        if (StringUtils.isNotBlank(appMenu.getFormNumber()) && StringUtils.equals(appMenu.getFormNumber(), "ar_invoice")) {
                            removeElement.add(appMenu);
                        }
                    }
                    // Metadata is saved only when something matched, so later runs after the menus
                    // are gone cause no writes.
                    if (CollectionUtils.isNotEmpty(removeElement)) {
                        long begin = System.currentTimeMillis();
                        metadata.getAppMenus().removeAll(removeElement);
                        AppWriter appWrite = new AppWriter();
                        appWrite.save(metadata);
                        long end = System.currentTimeMillis();
                        logger.info("【删除】扩展应用-开票单成功，removeElement size = {}，耗时：{}ms", removeElement.size(), (end - begin));
                    }
                }

                // 对原应用的处理
                if(null != dhcAppId && !StringUtils.equals(dhcAppId,appId)) {
                    AppMetadata metadata = AppReader.loadMeta(dhcAppId,false);
                    List<AppMenuElement> appMenus = metadata.getAppMenus();
                    //存放需要删除的菜单
                    List<AppMenuElement> removeElement = new ArrayList<>(2);
                    for (AppMenuElement appMenu : appMenus) {
                        // Same ar_invoice match as for the extension app.
                        if (StringUtils.isNotBlank(appMenu.getFormNumber()) && StringUtils.equals(appMenu.getFormNumber(), "ar_invoice")) {
                            removeElement.add(appMenu);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(removeElement)) {
                        long begin = System.currentTimeMillis();
                        metadata.getAppMenus().removeAll(removeElement);
                        AppWriter appWrite = new AppWriter();
                        appWrite.save(metadata);
                        long end = System.currentTimeMillis();
                        logger.info("【删除】原应用-开票单成功，removeElement size = {}，耗时：{}ms", removeElement.size(), (end - begin));
                    }
                }

                // 删除开票单的接入单据、报账分类
                doDeleteDhcAccessed();
            } catch (Exception ex) {
                // Any exception from the lookups, menu saves or deletions is only logged, and the
                // method continues to set the cache flag.
                logger.error("新客户隐藏开票单数据出错！" + ex.getMessage(), ex);
            }
            // Set after the attempt whatever its outcome, but only inside the isHiddenArInvoice
            // branch, so while the flag is held a failed run is not retried.
            DhcLocalCache.put("cache_invisible_ar_invoice", "true");
        }
    }

    /**
     * 删除开票单的接入单据、报账分类
     */
    private void doDeleteDhcAccessed() {
        // requiresNew opens a transaction of its own, so these deletions commit or roll back apart
        // from any surrounding transaction.
        TXHandle h = TX.requiresNew("AppHomeInvisiblePlugin.doDeleteDhcAccessed");
        Throwable primaryError = null;
        try {
            try {
                long begin = System.currentTimeMillis();
                // The existence check comes first so delete runs and logs only when matching rows
                // are present; both flags are reported in the closing log line.
                QFilter qFilter_accessed = new QFilter("number", "=", "ar_invoice");
                boolean accessed = QueryServiceHelper.exists("dhc_billaccessed", new QFilter[]{qFilter_accessed});
                if (accessed) {
                    DeleteServiceHelper.delete("dhc_billaccessed", new QFilter[]{qFilter_accessed});
                    logger.info("【删除】开票单-接入单据成功");
                }
                // Filters on the bill number stored in the classification's entry rows; the
                // dhc_billclassification records selected by this filter are deleted.
                QFilter qFilter_classification = new QFilter("entryentity.billnew.number", "=", "ar_invoice");
                boolean classification = QueryServiceHelper.exists("dhc_billclassification", new QFilter[]{qFilter_classification});
                if (classification) {
                    DeleteServiceHelper.delete("dhc_billclassification", new QFilter[]{qFilter_classification});
                    logger.info("【删除】开票单-报账分类成功");
                }
                long end = System.currentTimeMillis();
                logger.info("AppHomeInvisiblePlugin.doDeleteDhcAccessed() end : accessed = {}, classification = {}, 耗时 = {}ms",
                        new Object[]{accessed, classification, (end - begin)});
            } catch (Throwable failure) {
                // Marks the transaction for rollback and rethrows, so a failure in either deletion
                // keeps both from committing; the handle itself is closed in the finally block.
                h.markRollback();
                throw failure;
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (h != null) {
                // A close failure after a primary error is attached as suppressed instead of
                // replacing that error.
                if (primaryError != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }
            }
        }
    }

    /**
     * 校验报账工作台模块许可和用户许可分组
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Loads dhc metadata with false as the second argument, unlike the true used in
        // createNewData, and resolves that app's id for the licence check.
        String appNumber = AppMetaServiceHelper.loadAppMetadataById("dhc", false).getAppElement().getNumber();
        String sql = "select fid from t_meta_bizapp where fnumber = '" + appNumber + "'";
        String algoKey = this.getClass().getName();
        String appId = null;
        DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sql);
        Throwable primaryError = null;
        try {
            // As above, the last matching fid wins; appId is still null here if no row matched.
            for (Row r : dataSet) {
                appId = r.getString("fid");
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }
        }

        // 1.判断是否购买报账工作台模块许可
        boolean hasLicense;
        LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules(appId);
        // A null result ends all checks and lets the form open, including skipping the user-group
        // check.
        if (null == result) {
            return;
        }
        hasLicense = result.getHasLicense();
        if (!hasLicense) {
            // Cancels the open and gives the platform a notice form built from the title and this
            // detail line; the detail list is also attached as the custom parameter messages, and
            // the cancel message comes from the licence result.
            List<String> detailFields = new ArrayList<>();
            detailFields.add(ResManager.loadKDString("没有购买“报账工作台”模块许可。", "AppHomeInvisiblePlugin_2", "fi-dhc-formplugin", new Object[0]));
            String title = ResManager.loadKDString("没有“员工服务云分组”中“报账工作台”模块许可，请联系管理员。", "AppHomeInvisiblePlugin_1", "fi-dhc-formplugin", new Object[0]);
            FormShowParameter formShowParameter = LicenseServiceHelper.buildNoticeFormShowParameter(title, detailFields);
            formShowParameter.setCustomParam("messages", detailFields);
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
            e.setCancelFormShowParameter(formShowParameter.toString());

            return;
        }

        // 2.判断当前用户是否在员工服务云许可分组中
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("number", "=", "ESC");
        // Requires an lic_group record numbered ESC; its id is the group the current user must
        // belong to.
        DynamicObject licGroup = BusinessDataServiceHelper.loadSingleFromCache("lic_group", "id", new QFilter[]{qFilter});
        LicenseCheckResult resultUser = LicenseServiceHelper.checkUserInGroup(currUserId, licGroup.getLong("id"));
        // As with the module check, a null result lets the form open.
        if (null == resultUser) {
            return;
        }
        Boolean hasLicense1 = resultUser.getHasLicense();
        if (!hasLicense1) {
            // Same cancellation as the module check, with a group-specific detail line and the
            // same title resource key AppHomeInvisiblePlugin_1.
            List<String> detailFields = new ArrayList<>();
            detailFields.add(ResManager.loadKDString("用户需要分配“员工服务云分组”许可分组。", "AppHomeInvisiblePlugin_3", "fi-dhc-formplugin", new Object[0]));
            String title = ResManager.loadKDString("没有“员工服务云分组”中“报账工作台”模块许可，请联系管理员。", "AppHomeInvisiblePlugin_1", "fi-dhc-formplugin", new Object[0]);
            FormShowParameter formShowParameter = LicenseServiceHelper.buildNoticeFormShowParameter(title, detailFields);
            formShowParameter.setCustomParam("messages", detailFields);
            e.setCancel(true);
            e.setCancelMessage(resultUser.getMsg());
            e.setCancelFormShowParameter(formShowParameter.toString());
        }
    }
}
