/*
 * Builds a personal bill report of bills the current user created or applied for, reading entity
 * dhc_mybilllist in batches by creation date. queryBatchBy runs first: it resets a shared query
 * count and returns one row per date range, each row a batch. query then runs once per batch: it
 * combines the quick filter, the scheme or filter-panel conditions, the current-user condition,
 * the disabled-bill exclusion and that batch's date range, and adds the batch's row count to the
 * shared count in DhcDistributeCache. getColumns adds one text column per customized field.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.config.meta.CustomizedField;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.helper.BillQueryServiceHelper;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.DateUtil;
import kd.fi.hdc.cache.DhcDistributeCache;

import org.apache.commons.lang3.math.NumberUtils;

public class RptMyBillShowPlugin extends AbstractReportListDataPlugin {
	
	//  查询条件字段，加上此字段代表查询时使用的是schema中的字段，否则使用的是queryParam中的字段
	// The key is followed by the current user's id, so each user's report reads its own flag.
	private static final String DISCK_ISSCHEMA = "disschema";
	
	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam){
		// Resets the running total before any batch runs, because putCountCache adds each batch's
		// row count to this value.
		DhcDistributeCache.put("cache_my_list_query_count", 0);
		Long currentUserId = RequestContext.get().getCurrUserId();
		List<QFilter> queryFilterList = this.getQFilters(queryParam);
		QFilter curUserFilter = new QFilter("creator", "=", currentUserId).or(new QFilter("applicant", "=", currentUserId));
		queryFilterList.add(curUserFilter);
		
		List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
		// Each row of this dataset holds one beginDate/endDate range, and each row becomes one
		// batch passed to query.
		DataSet dataSet = this.getDataSetBuilder(filterItems).build(); // 得到分批查询的查询条件后获取分批dataset
		IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
		// With one row per batch, getBatchDateQFilter only ever reads a single date range.
		byBatchInfo.setCountPerBatch(1); // 每批查询一个日期区间
		byBatchInfo.setMaxRowCountCached(10000); // 最多缓存条数为10000
		return dataSet;
	}
	
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
		String fixedField = this.getFixedSelectField();
		Long currentUserId = RequestContext.get().getCurrUserId();
		List<QFilter> queryFilterList = this.getQFilters(reportQueryParam);
		QFilter curUserFilter = new QFilter("creator", "=", currentUserId).or(new QFilter("applicant", "=", currentUserId));
		queryFilterList.add(curUserFilter);
		List<Long> ids = new ArrayList<>(1);
		// Loads the dhc_billaccessed records whose enable is "0", keyed by id; those ids are
		// excluded below.
		Map<Object, DynamicObject> accessedData = BusinessDataServiceHelper
				.loadFromCache(
						"dhc_billaccessed", 
						"id", new QFilter[] {new QFilter("enable", "=", "0")}
				);
		for(Object key : accessedData.keySet()) {
			ids.add((Long)key);
		}
		// The exclusion is added only when at least one id was found, so no "not in" condition is
		// built from an empty list.
		if(ids.size() > 0) {
			QFilter disableAccessFilter = new QFilter("billaccessed.id", "not in", ids); // 去掉禁用了的单据
			queryFilterList.add(disableAccessFilter);
		}
		IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
		List<QFilter> dateQFilter = this.getBatchDateQFilter(byBatchInfo);
		queryFilterList.addAll(dateQFilter);
		// The filters are passed together, so a row must meet every condition, and results are
		// ordered newest first.
		DataSet dataSet = QueryServiceHelper.queryDataSet(
				"RptMyBillShowPlugin.fixedQry",
				"dhc_mybilllist", 
				fixedField,
				queryFilterList.toArray(new QFilter[0]),
				"createtime desc"
				);
		putCountCache(dataSet);
		return dataSet;
	}
	
	/**
	 * 获取查询条件
	 * @param reportQueryParam 查询参数
	 * @return 过滤条件
	 */
	private List<QFilter> getQFilters(ReportQueryParam reportQueryParam) {
		List<QFilter> qFilterList = new ArrayList<>(2);
		qFilterList.addAll(this.transFastFilterFromParam(reportQueryParam));
		qFilterList.addAll(this.transformReportQryParam(reportQueryParam));
		return qFilterList;
	}
	
	/**
	 * 获取快速过滤条件
	 * @param reportQueryParam 查询参数
	 * @return 快速过滤条件
	 */
	private List<QFilter> transFastFilterFromParam(ReportQueryParam reportQueryParam) {
		List<QFilter> qFilterList = new ArrayList<>(3);
		FastFilter fastFilter = reportQueryParam.getFilter().getFastFilter();
		if(fastFilter == null){
			return qFilterList;
		}
		List<Map<String, List<Object>>> fastFilterValue = fastFilter.getFastFilter();
	    if (fastFilterValue == null) {
	        return qFilterList;
	    }
	    // Each map yields one condition that ORs "like %value%" over every field name and every
	    // non-blank value; for example fields [billno, billsubject] with value "A" give billno
	    // like %A% or billsubject like %A%. If every value is blank, the map adds no condition.
	    for (Map<String, List<Object>> eachFilterValue : fastFilterValue) {
	        List<Object> fieldNameList = eachFilterValue.get("FieldName");
	        List<Object> valueList = eachFilterValue.get("Value");
	        QFilter qFilter = null;
	        boolean isFirstConnection = true;
	        for (Object nameTmp : fieldNameList) {
	        	String name = (String) nameTmp;
	        	// Any field whose name contains "billtype" is matched on the bill name instead.
	        	if(name.contains("billtype")) {
	        		name = "bill.name";
	        	}
	            for (Object valueTmp : valueList) {
	            	String value = (String) valueTmp;
	            	if(StringUtils.isNotBlank(value)) {
	            		value = "%" + value + "%";
	            		if (isFirstConnection) {
		                    qFilter = new QFilter(name, "like", value);
		                    isFirstConnection = false;
		                } else if (qFilter != null) {
		                    qFilter = qFilter.or(new QFilter(name, "like", value));
		                }
	            	}
	            	
	            }
	        }
	        if (qFilter != null) {
	            qFilterList.add(qFilter);
	        }
		}
	    return qFilterList;
	}
	
	private List<QFilter> transformReportQryParam(ReportQueryParam param) {
		List<QFilter> qFilterList = new ArrayList<>(4);
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-dhc");
		String isSchemaSearch = cache.get(DISCK_ISSCHEMA + RequestContext.get().getCurrUserId());
		if(StringUtils.equals(isSchemaSearch, "true")) {
			List<QFilter> qFilters = param.getFilter().getQFilters();
			for(QFilter qFilter : qFilters) {
				String property = qFilter.getProperty();
				qFilter = analyzeComFilter(qFilter, property);
				qFilterList.add(qFilter);
			}
		}
		else {
			List<FilterItemInfo> filterItemInfoList = param.getFilter().getFilterItems();
			for(FilterItemInfo filterItemInfo : filterItemInfoList) {
				String propName = filterItemInfo.getPropName();
				if(StringUtils.isNotBlank(propName)) {
					String compareType = filterItemInfo.getCompareType();
					Object propValue = filterItemInfo.getValue();
					// An item without a value or a compare type adds no condition.
					if(propValue == null || StringUtils.isBlank(compareType)) {
						continue;
					}
					if(propName.contains("billtype")) {
						// The names are mapped in two steps: "billtype1.id" becomes
						// "billnew1.id" and then "billaccessed.id", while "billtype.name"
						// becomes "billnew.name".
						String property = propName.replace("billtype", "billnew");
						property = property.replace("billnew1", "billaccessed");
						if(propValue instanceof String && property.endsWith(".id")) {
							// NumberUtils.toLong returns 0 for text that is not a number, so
							// such a value matches id 0; a name is compared as text.
							propValue = NumberUtils.toLong((String) propValue); // 单据类型按ID比较
						}
						QFilter qFilter = new QFilter(property, compareType, propValue);
						BillQueryServiceHelper.setFilterByBillAccessedId(qFilter);
						qFilterList.add(qFilter);
					} else if(propName.equals("company")) {
						qFilterList.add(new QFilter("company.name",compareType ,propValue));
					} else if(propName.equals("applicant")) {
						qFilterList.add(new QFilter("applicant.name",compareType ,propValue));
					} else {
						qFilterList.add(new QFilter(propName,compareType ,propValue));
					} 
				}
			}
		}
		return qFilterList;
	}
	
	/*
	 * 将方案过滤条件中的字段映射为实际查询的字段
	 */
	private QFilter analyzeComFilter(QFilter qFilter, String fieldName) {
		// After this check the property is read again from qFilter, so the argument is used only
		// for the blank test.
		if(StringUtils.isBlank(fieldName) || qFilter == null) {
			return null;
		}
		String changeProperty = "";
		fieldName = qFilter.getProperty();
		if(StringUtils.equals("applicant", fieldName)) {
			changeProperty = "applicant.name";
			qFilter.__setProperty(changeProperty);
			changeFilterProperty(qFilter, changeProperty);
		} else if(StringUtils.equals("company", fieldName)) {
			changeProperty = "company.name";
			qFilter.__setProperty(changeProperty);
			changeFilterProperty(qFilter, changeProperty);
		}
		if(StringUtils.equals("billtype1.name", fieldName)) {
			changeProperty = "billnew.name";
			qFilter.__setProperty("billnew.name");
			changeFilterProperty(qFilter, changeProperty);
		}
		if(StringUtils.equals("billtype1.id", fieldName)) {
			changeProperty = "billaccessed.id";
			qFilter.__setProperty(changeProperty);
			changeFilterProperty(qFilter, changeProperty);
			BillQueryServiceHelper.setFilterByBillAccessedId(qFilter);
		}
		return qFilter;
	}
	
	private void changeFilterProperty(QFilter qFilter, String property) { // 嵌套字段修改property,错误的过滤条件字段
		// Conditions joined to this one through and/or are nested; they get the same property so
		// the whole chain refers to the mapped field.
		List<QFilter.QFilterNest> innerQFilters = qFilter.getNests(true);
		for(QFilter.QFilterNest inFilter : innerQFilters) {
			inFilter.getFilter().__setProperty(property);
		}
	}
	
	private String getFixedSelectField() {
		// These fields are the only columns that query returns.
		return EntityField.buildSelectField(new String[] {
				"id", "billid", "billno", 
				"billkind.name", "bill.name", "billsubject",
				"amount", "reimbursestatus", "billstatusext",
				"billstatus", "imagestatus", "currentdealer", "applicant.name", "createtime", 
				"company.name", "bill.number", "currency",
				"billnew.name", "billaccessed.name", "billaccessed.id",
				"bill.id", "billnew.number"
				});
	}
	
	 @Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns)  throws Throwable{
		 FieldMapService service = new FieldMapServiceImpl();
		 List<CustomizedField> customizedFieldList = service.getAllCustomizedField();
		 // Fields missing either a name or an id are skipped, and the id becomes the column's
		 // field key.
		 for(CustomizedField field : customizedFieldList) {
			 String fieldName = field.getCustomizedFieldName();
			 String fieldNo = field.getCustomizedFieldId();
			 if(StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldNo)) {
				 columns.add(createColumn(new LocaleString(fieldName), fieldNo));
			 }
		 }
		// The custom columns are appended to the incoming list before the base class processes it.
		return super.getColumns(columns);
	}
	 
	private ReportColumn createColumn(LocaleString caption, String fieldKey) {
		 ReportColumn column = new ReportColumn();
		 column.setCaption(caption);
		 column.setFieldKey(fieldKey);
		 column.setFieldType("text");
		 column.setWidth(new LocaleString("160px"));
		 return column;
	}
	
	private DataSetBuilder getDataSetBuilder(List<FilterItemInfo> filterItems) {
		Date startDate = null;
		Date endDate = null;
		for(FilterItemInfo filter : filterItems) {
			String property = filter.getPropName();
			String compareType = filter.getCompareType();
			// Only the createtime ">=" and "<" items set the overall range; if there are several,
			// the last one wins.
			if(property.equals("createtime") && compareType.equals(">=")) {
				startDate = (Date)filter.getValue();
			} else if(property.equals("createtime") && compareType.equals("<")) {
				endDate = (Date)filter.getValue();
			}
		}
		RowMeta rowMeta = new RowMeta(
                new Field[]{new Field("beginDate", DateType.DateType), new Field("endDate", DateType.DateType)});
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
		Calendar calendar = new GregorianCalendar();
		// The distance is treated as a day count. Ranges are 20 days by default; above 300 days
		// the size is count/60 rounded down, for example 600 days gives 10 and 3000 gives 50.
		Integer count = (int)DateUtil.getDistanceOfTwoDate(startDate, endDate);
		int times = 20;
		if(count.intValue() > 300) { // 总天数超过300天时按总天数／60划分每批的天数
			times = Math.floorDiv(count, 60);
		}
		// Ranges start at startDate + i days. For a 30-day span in 20-day steps this gives [0,20]
		// and then [20,30], with the last end clipped to endDate. For an exact 40-day span it
		// gives [0,20] and [20,40], and the loop stops at i=40 because that range would begin on
		// endDate.
		for(int i=0; i < 99999; i += times) {
			calendar.setTime(startDate);
			calendar.add(Calendar.DAY_OF_MONTH, i);
			Date dayBeginDate = calendar.getTime(); // 本批次的开始日期
			calendar.add(Calendar.DAY_OF_MONTH, times);
			Date dayEndDate = calendar.getTime(); // 本批次的结束日期
			if (dayBeginDate.compareTo(endDate) == 0) {
				break;
			}
			if (dayEndDate.after(endDate)) {
				dataSetBuilder.append(new Object[]{dayBeginDate, endDate});
				break; 
			}
			dataSetBuilder.append(new Object[]{dayBeginDate, dayEndDate});
		}
		return dataSetBuilder;
	}
	
	private List<QFilter> getBatchDateQFilter(IReportBatchQueryInfo byBatchInfo){
		List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
		List<QFilter> dateQFilter = new ArrayList<>(2);
		// Only the first row is read, which is enough because each batch holds one row.
		Row currentBatchRow = currentBatchRows.get(0);
		Date beginDate = currentBatchRow.getDate("beginDate"); 
	    Date endDate = currentBatchRow.getDate("endDate"); 
		// The range is half-open, so a bill created exactly at a shared boundary falls into the
		// later batch only.
		dateQFilter.add(new QFilter("createtime", ">=", beginDate));
		dateQFilter.add(new QFilter("createtime", "<", endDate));
		return dateQFilter;
	}
	
	/*
	 * 根据查询结果集累计此次查询的总记录数并写入缓存
	 */
	private void putCountCache(DataSet dataSet) {
		// The count is taken on a copy so that the dataset returned by query can still be read.
		DataSet copy = dataSet.copy();
		Integer num = copy.count("id", false);
		String countStr = DhcDistributeCache.get("cache_my_list_query_count");
		Integer count = 0;
		if(StringUtils.isNotBlank(countStr)) {
			count = Integer.valueOf(countStr);
		}
		count += num.intValue();
		// The cache is written only when this batch returned rows, so empty batches leave the
		// total unchanged.
		if(num.intValue() > 0) {
			DhcDistributeCache.put("cache_my_list_query_count", count);
		}
	}
}
