/*
 * Checks quota parameters and runs quota queries and quota calculations over a map of raw data
 * rows keyed by data key. quotaQuery and quotaCal walk the scheme's configuration entries in
 * order, and each entry handles only the rows no earlier entry matched. For an entry, rows with
 * every non-date match field filled are looked up in the configured quota source. The lookup runs
 * in batches when material or org is a match key, and one row at a time otherwise. Calculation
 * then runs the rule's algorithm plugin through QuotaStrategyExcutor and keeps running quantities
 * per match-key combination on the record, so later rows see what earlier rows took. The caller's
 * dataInfos map is cleared and refilled in place as rows are carried between entries.
 */
package kd.mpscmm.msbd.quotamodel.business.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.quotamodel.business.algorithm.AbstractQuotaStrategy;
import kd.mpscmm.msbd.quotamodel.business.algorithm.QuotaStrategyExcutor;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaSchemeHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordInfo;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaSchemeConfigInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 配额模型服务
 *
 */

public class QuotaService {

    private static final Log log = LogFactory.getLog(QuotaService.class);

    /**
     * 入参检查
     *
     * @param queryInfo 配额查询计算入参
     * @param checkType query配额查询 cal配额计算
     * @return QuotaRecordInfo 配额查询/计算记录单对象
     */
    public static QuotaRecordInfo checkParam(QuotaCalInParam queryInfo, String checkType) {

        // A fresh record is returned on every path; when queryInfo is null both guards below are
        // skipped and it comes back with no success flag or detail set.
        QuotaRecordInfo quotaCheckRecord = new QuotaRecordInfo();
        // The size limit counts rows, not fields: a map holding 500000 or more data keys is
        // rejected before the scheme is loaded.
        if (queryInfo != null && queryInfo.getDataInfos() != null && queryInfo.getDataInfos().size() >= 500000) {
            quotaCheckRecord.setSuccess(false);
            quotaCheckRecord.setDetail(ResManager.loadKDString("入参数据量超过50w，请分批查询/计算配额 ","QuotaService_19", "mpscmm-msbd-quotamodel", new Object[0]));
            return quotaCheckRecord;
        }

        // instanceof is false only for null here, so this block is the whole check for any real
        // input.
        if (queryInfo instanceof QuotaCalInParam) {
            if (queryInfo.getQuotaSchemeID() == null) {
                quotaCheckRecord.setSuccess(false);
                quotaCheckRecord.setDetail(ResManager.loadKDString("参数[配额应用方案ID]为必填项，不能为空", "QuotaService_0", "mpscmm-msbd-quotamodel", new Object[0]));
                return quotaCheckRecord;
            }

            // 查询方案
            DynamicObject schemeDO = QuotaSchemeHelper.queryScheme(queryInfo.getQuotaSchemeID());
            // A null scheme means QuotaSchemeHelper found no usable scheme for the id; the id is
            // formatted into the message so the caller can see which one failed.
            if (schemeDO == null) {
                quotaCheckRecord.setSuccess(false);
                quotaCheckRecord.setDetail(String.format(ResManager.loadKDString("传入参数中配额应用方案%s未查找或不可用", "QuotaService_1", "mpscmm-msbd-quotamodel", new Object[0]),
                        queryInfo.getQuotaSchemeID().toString()));
                return quotaCheckRecord;
            }
            //查询方案配置
            DynamicObjectCollection querySchemeEntryColl = schemeDO.getDynamicObjectCollection("calsettingentity");
            // A scheme with no calculation-setting rows cannot match anything, so it is rejected
            // as a whole rather than row by row.
            if (querySchemeEntryColl.size() == 0) {
                quotaCheckRecord.setSuccess(false);
                quotaCheckRecord.setDetail(String.format(ResManager.loadKDString("传入参数中配额应用方案%s中没有配额计算设置", "QuotaService_2", "mpscmm-msbd-quotamodel", new Object[0]),
                        queryInfo.getQuotaSchemeID().toString()));
                return quotaCheckRecord;
            }
            // Each setting row collects all of its problems into one message, and the method
            // returns on the first row that has any. Example: if row 2 lacks both a source and a
            // priority, the detail names row 2 (index i + 1) and lists both messages one after the
            // other.
            for (int i = 0; i < querySchemeEntryColl.size(); i++) {
                String quotasource = querySchemeEntryColl.get(i).getString("quotasource");
                DynamicObject quotamapping = querySchemeEntryColl.get(i).getDynamicObject("quotamapping");
                String matchKey = querySchemeEntryColl.get(i).getString("matchcondition");
                DynamicObject quotaCalRule = querySchemeEntryColl.get(i).getDynamicObject("quotacalrule");
                String resultKey = querySchemeEntryColl.get(i).getString("quotacalresult");
                // Priority is read as an int, so an unset value reads as 0, which the check
                // further down reports as empty.
                int priority = querySchemeEntryColl.get(i).getInt("priority");

                StringBuilder errorsb = new StringBuilder();
                if (quotasource == null || quotasource.equals("")) {
                    errorsb.append(ResManager.loadKDString("配额来源为空 ", "QuotaService_9", "mpscmm-msbd-quotamodel", new Object[0]));
                }
                if (quotamapping == null) {
                    errorsb.append(ResManager.loadKDString("配额来源映射为空 ", "QuotaService_10", "mpscmm-msbd-quotamodel", new Object[0]));
                } else {
                    //查询映射
                    DynamicObject fieldMapDO = FieldMapHelper.getFieldMapObjById((Long) quotamapping.getPkValue());
                    // The mapping entity is reloaded by its primary key, cast to Long; a mapping
                    // that no longer loads is reported on the same row as the other errors.
                    if (fieldMapDO == null) {
                        errorsb.append(ResManager.loadKDString("配额来源映射未找到或未启用 ", "QuotaService_11", "mpscmm-msbd-quotamodel", new Object[0]));
                    }
                }
                if (matchKey == null || matchKey.equals("")) {
                    errorsb.append(ResManager.loadKDString("配额匹配条件为空 ", "QuotaService_12", "mpscmm-msbd-quotamodel", new Object[0]));
                }
                if (quotaCalRule == null) {
                    errorsb.append(ResManager.loadKDString("配额计算规则为空 ", "QuotaService_13", "mpscmm-msbd-quotamodel", new Object[0]));
                } else {
                    // 查询配额计算规则
                    QFilter idFltr = new QFilter("id", "=", quotaCalRule.getPkValue());
                    // These enable and audit filters are reused for the algorithm lookup, so both
                    // the rule and its algorithm must be enabled and audited.
                    QFilter enableFltr = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    QFilter auditFltr = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    DynamicObject calRuleDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule", new QFilter[]{idFltr.and(enableFltr).and(auditFltr)});
                    if (calRuleDO == null) {
                        errorsb.append(ResManager.loadKDString("配额计算规则未找到或未启用 ", "QuotaService_14", "mpscmm-msbd-quotamodel", new Object[0]));
                    } else {
                        // Only a "cal" check needs the rule's algorithm, so a "query" check stops
                        // at the rule. checkType must be non-null, since equals is called on it.
                        if(checkType.equals("cal")) {
                            DynamicObject algorithm = calRuleDO.getDynamicObject("algorithm");
                            if(algorithm == null) {
                                errorsb.append(ResManager.loadKDString("配额计算规则中配额算法为空 ", "QuotaService_15", "mpscmm-msbd-quotamodel", new Object[0]));
                            } else {
                                QFilter algorithmidFltr = new QFilter("id", "=", algorithm.getPkValue());
                                DynamicObject algorithmDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotaalgorithm", new QFilter[]{algorithmidFltr.and(enableFltr).and(auditFltr)});
                                if (algorithmDO == null) {
                                    errorsb.append(ResManager.loadKDString("配额计算规则中配额算法未找到或未启用 ", "QuotaService_16", "mpscmm-msbd-quotamodel", new Object[0]));
                                }
                            }
                        }
                    }
                }
                // The output key is only checked for null; an empty string passes.
                if (resultKey == null) {
                    errorsb.append(ResManager.loadKDString("输出结果为空 ", "QuotaService_17", "mpscmm-msbd-quotamodel", new Object[0]));
                }
                // Zero stands for an unset priority, so a setting row whose priority is really 0
                // is rejected too.
                if (priority == 0) {
                    errorsb.append(ResManager.loadKDString("优先级为空 ", "QuotaService_18", "mpscmm-msbd-quotamodel", new Object[0]));
                }

                // errorsb is never null; any text in it means this row failed, and the detail
                // names the scheme number and the 1-based row.
                if (errorsb != null && !errorsb.toString().equals("")) {
                    quotaCheckRecord.setSuccess(false);
                    quotaCheckRecord.setDetail(String.format(ResManager.loadKDString("传入参数中配额应用方案%1$s，第%2$s行中%3$s", "QuotaService_3", "mpscmm-msbd-quotamodel", new Object[0]),
                            schemeDO.getString("number"), String.valueOf(i + 1), errorsb.toString()));
                    return quotaCheckRecord;
                }

            }

            // Success is set only after every setting row has passed all of its checks.
            quotaCheckRecord.setSuccess(true);
            return quotaCheckRecord;
        }
        return quotaCheckRecord;
    }


    /**
     * 配额查询
     *
     * @param queryInfo 配额查询计算入参
     * @return QuotaRecordInfo 配额查询/计算记录单对象
     *
     */
    public static QuotaRecordInfo quotaQuery(QuotaCalInParam queryInfo) {
        // The record collects timing, the scheme id, per-row details and the executor; the start
        // time is taken before any lookup, so the logged duration covers the whole query.
        QuotaRecordInfo quotaRecord = new QuotaRecordInfo();
        // 执行开始时间
        quotaRecord.setExecuteBeginTime(LocalDateTime.now());
        log.info("Quota,queryStartTime：{}", LocalDateTime.now());
        long queryStartTime = System.currentTimeMillis();

        Map<String, Map<String, Object>> data = queryInfo.getDataInfos();
        // getDataInfos must not be null here. The full input is logged only for 100 rows or fewer,
        // and the output further down is gated the same way.
        if(data.size() <= 100 ) {
            log.info("Quota,QuotaService.quotaQuery()入参:{}", queryInfo);
        }
        quotaRecord.setQuotaSchemeID(queryInfo.getQuotaSchemeID());

        // 查询方案
        DynamicObject schemeDO = QuotaSchemeHelper.queryScheme(queryInfo.getQuotaSchemeID());
        // Without a scheme no details are built and the record is marked failed; the user and the
        // end time are still filled in below.
        if (schemeDO == null) {
            quotaRecord.setSuccess(false);
            quotaRecord.setDetail(ResManager.loadKDString("方案%s未查找到配额方案，或配额方案不可用", "QuotaService_4", "mpscmm-msbd-quotamodel", new Object[]{queryInfo.getQuotaSchemeID().toString()}));
            log.info(quotaRecord.getDetail());
        } else {
            // All matching work happens in quotaQueryExecutor; success is set to true even when
            // every row comes back as not found.
            List<QuotaRecordDetailInfo> recordDetails = quotaQueryExecutor(queryInfo);

            quotaRecord.setQuotaRecordDetails(recordDetails);
            quotaRecord.setSuccess(true);
            if(recordDetails.size() <= 100 ) {
                log.info("Quota,QuotaService.quotaQuery()出参:{}", quotaRecord);
            }
        }

        // The executor id is taken from the cached user row; if that row cannot be loaded, the id
        // stays unset.
        DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
        if (currentUserDO != null) {
            quotaRecord.setExecutorID((Long) currentUserDO.getPkValue()); // 当前执行人
        }
        quotaRecord.setExecuteEndTime(LocalDateTime.now());
        log.info("Quota,queryEndTime：{}", LocalDateTime.now());
        long queryEndTime = System.currentTimeMillis();
        log.info("Quota,query use time：{} ms",(queryEndTime - queryStartTime));
        return quotaRecord;
    }

    /**
     * For each configuration entry this method checks the carried rows, queries the quota source
     * and sorts the rows into matched and still-unmatched sets. It returns every detail produced
     * along the way, plus one "not found" detail for each row that no entry matched.
     */
    private static List<QuotaRecordDetailInfo> quotaQueryExecutor(QuotaCalInParam queryInfo) {
        List<QuotaRecordDetailInfo> recordDetailInfoList = new ArrayList<>(16);
        // 查询方案方案配置
        List<QuotaSchemeConfigInfo> schemeCfgInfos = QuotaSchemeHelper.querySchemeEntry(queryInfo.getQuotaSchemeID());
        //rawdatakey、rowdata
        Map<String, Map<String, Object>> unQuotaRawData = new HashMap<>(16);
        // quotaedRawData grows across all entries and holds the keys of rows that found at least
        // one quota record.
        Map<String, Map<String, Object>> quotaedRawData = new HashMap<>(16);
        // This is the caller's own map, not a copy: it is cleared and refilled at the end of each
        // handled entry, so afterwards it holds only the rows still unmatched.
        Map<String, Map<String, Object>> reQuotaedRawData = queryInfo.getDataInfos();
        // Entries are handled in the order querySchemeEntry returns them, and each later entry
        // works only on what earlier entries left over.
        for (QuotaSchemeConfigInfo cfgInfo : schemeCfgInfos) {
            // The carried rows are copied into unQuotaRawData because reQuotaedRawData is cleared
            // below while the rows are still needed for lookup by key.
            for (Map.Entry<String, Map<String, Object>> rawData : reQuotaedRawData.entrySet()) {
                unQuotaRawData.put(rawData.getKey(),rawData.getValue());
            }
            // 获取匹配字段列表
            Set<String> matchKey = cfgInfo.getQuotaMatchKey();

            //分组字段
            String grpField = getGrpField(matchKey);

            // An empty group field means neither material nor org is a match key, so each
            // qualifying row is queried on its own.
            if (grpField == null || grpField.equals("")) {
                // 无分组获取配额
                for (Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()) {
                    // A row qualifies only if every match key except validdate and invaliddate has
                    // a non-null value. The date keys are range filters and may be missing, in
                    // which case the current time is used.
                    boolean match = true;
                    for(String mkey:matchKey) {
                        //有效日期是范围查询
                        if(!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")){
                            //为空不查询
                            if(null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                                match = false;
                            }
                        }
                    }

                    if(match){
                        // A single row is wrapped into the list-of-groups shape that
                        // queryQuotaData expects. Passing null fldIds is allowed only because the
                        // empty grpField makes queryQuotaData skip fldIds.size().
                        Map<String, Map<String, Object>> dataMap = new HashMap<>(1);
                        dataMap.put(data.getKey(), data.getValue());
                        List<Map<String, Map<String, Object>>> dataMapLst = new ArrayList<>(1);
                        dataMapLst.add(dataMap);
                        List<List<Map<String, Map<String, Object>>>> rawQuota = new ArrayList<>(1);
                        rawQuota.add(dataMapLst);
                        List<QuotaRecordDetailInfo> queryQuotaData = queryQuotaData(cfgInfo,grpField,null, rawQuota, "query"); // 查询配额
                        if(queryQuotaData != null) {
                            recordDetailInfoList.addAll(queryQuotaData);
                        }
                    }
                }
            } else {
                // The group field is translated to its column name in the quota source, and that
                // column is used for the batched IN filter.
                String quotaGrpFld = cfgInfo.getQuotaTgtFieldMap().get(grpField); //获取配额来源的分组字段值
                Map<String, Map<String, Object>>  unGrpRawData = new HashMap<>(16);
                for (Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()) {
                    boolean match = true;
                    for(String mkey:matchKey) {
                        //有效日期是范围查询
                        if(!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")){
                            //为空不查询
                            if(null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                                match = false;
                            }
                        }
                    }
                    if(match){
                        unGrpRawData.put(data.getKey(), data.getValue());
                    }
                }

                // When no row qualifies, continue skips the bookkeeping at the bottom of the loop,
                // so the carried set stays unchanged for the next entry.
                if(unGrpRawData == null || unGrpRawData.size() == 0){
                    continue;
                }
                // rowdata分组，key:配额来源规则明细中的分组字段 value:rawdatakey、rowdata
                // rawDataProcessGroup returns null only for empty input, and the check just above
                // rules that out.
                List<List<Map<String, Map<String, Object>>>> rawDataGrp = rawDataProcessGroup(unGrpRawData, grpField); //每个分组字段的可能多行rawdata
                // fldIds holds the distinct group values of the current batch, and
                // reprocessForPrelimQuota holds the row groups belonging to them; the two are
                // filled and cleared together.
                Set<Long> fldIds = new HashSet<>(16);
                List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota = new ArrayList<>(16);
                // A batch flushes once it holds 1000 distinct group values, or 1 when grouping by
                // org. Example: 2500 materials give two batches of 1000 here and a final batch of
                // 500 below.
                int batchSizeNum = 1000;
                //按库存组织分组时每批一个
                if(grpField.equals("org")){
                    batchSizeNum = 1;
                }
                // Each group has at least one row, since groups are built from the values found in
                // the rows, so fldLst.get(0) is safe. That first row supplies the group value.
                for (int i = 0; i < rawDataGrp.size(); i++) {
                    List<Map<String, Map<String, Object>>> fldLst = rawDataGrp.get(i);
                    for (Map.Entry<String, Map<String, Object>> rowdata : fldLst.get(0).entrySet()) {
                        Map<String, Object> rowEntry = rowdata.getValue();
                        for (Map.Entry<String, Object> data : rowEntry.entrySet()) {
                            if (grpField.equals(data.getKey())) {
                                // Group field values must be Long, or this cast fails.
                                fldIds.add((Long) data.getValue()); // 每个分组字段不重复的值
                                // Each single-row map has exactly one entry and the inner loop
                                // breaks on the first hit, so each group is added once with its
                                // value.
                                reprocessForPrelimQuota.add(rawDataGrp.get(i));
                                break;
                            }
                        }
                    }
                    // Groups carry distinct values, so fldIds grows by exactly one per group and
                    // the equality test fires exactly at the batch size.
                    if (fldIds.size() == batchSizeNum) {
                        recordDetailInfoList.addAll(queryQuotaData(cfgInfo, quotaGrpFld, fldIds, reprocessForPrelimQuota, "query")); // 分组查询配额
                        fldIds.clear();
                        reprocessForPrelimQuota.clear();
                    }
                }
                // Whatever is left after the last full batch is queried here, so no group is
                // dropped.
                if (fldIds.size() > 0) {
                    recordDetailInfoList.addAll(queryQuotaData(cfgInfo, quotaGrpFld, fldIds, reprocessForPrelimQuota, "query"));
                }
            }

            //每次查询更新两个记录集（配额来源中查到配额的行，未查到配额的行）
            reQuotaedRawData.clear();

            //rawdata对应的配额记录
            for (QuotaRecordDetailInfo detailInfo : recordDetailInfoList) {
                // recordDetailInfoList spans all entries so far, so details from earlier entries
                // are revisited too. A detail with no quota result puts its row back into the
                // carried set.
                if (detailInfo.getQuotaQueryResultInfos() == null || detailInfo.getQuotaQueryResultInfos().size() == 0) {
                    reQuotaedRawData.put(detailInfo.getDataKey(), unQuotaRawData.get(detailInfo.getDataKey()));
                } else {
                    quotaedRawData.put(detailInfo.getDataKey(), unQuotaRawData.get(detailInfo.getDataKey()));
                }
            }
            // Rows of this round that still have no quota are carried, including those that failed
            // the non-null check and so produced no detail.
            for (Map.Entry<String, Map<String, Object>> undata : unQuotaRawData.entrySet()) {
                if (!quotaedRawData.containsKey(undata.getKey())) {
                    reQuotaedRawData.put(undata.getKey(), undata.getValue());
                }
            }
            // Cleared so that the next entry refills it only from the carried set.
            unQuotaRawData.clear();


        }
        // After all entries, the caller's map holds the carried rows, and each key not in
        // quotaedRawData gets a "not found" detail. With no entries at all the map is untouched,
        // so every input row ends up here.
        for (String undataKey : queryInfo.getDataInfos().keySet()) {
            if (!quotaedRawData.containsKey(undataKey)) {
                QuotaRecordDetailInfo unQuotaedDetailInfo = new QuotaRecordDetailInfo();
                unQuotaedDetailInfo.setDataKey(undataKey);
                unQuotaedDetailInfo.setRecordDetail(ResManager.loadKDString("配额来源中未查询到配额信息", "QuotaService_5", "mpscmm-msbd-quotamodel", new Object[0]));
                recordDetailInfoList.add(unQuotaedDetailInfo);
                log.info("Quota，dataKey：{} : 配额来源中未查询到配额信息", undataKey);
            }
        }
        return recordDetailInfoList;
    }


    /**
     * 配额计算
     *
     * @param queryInfo 配额查询计算入参
     * @return QuotaRecordInfo 配额查询/计算记录单对象
     *
     */
    public static QuotaRecordInfo quotaCal(QuotaCalInParam queryInfo) {
        // calDetailInfoList gathers calculated details across all entries, and the record's
        // per-match-key running quantities are built up alongside it.
        QuotaRecordInfo quotaCalRecord = new QuotaRecordInfo();
        List<QuotaRecordDetailInfo> calDetailInfoList = new ArrayList<>(16);
        // qryDetailInfoList is scratch space for one lookup's results and is cleared after each
        // use.
        List<QuotaRecordDetailInfo> qryDetailInfoList = new ArrayList<>(16);
        // 执行开始时间
        quotaCalRecord.setExecuteBeginTime(LocalDateTime.now());
        log.info("Quota,calStartTime：{}", LocalDateTime.now());
        long calStartTime = System.currentTimeMillis();

        Map<String, Map<String, Object>> infos = queryInfo.getDataInfos();
        if(infos.size() <= 100 ) {
            log.info("Quota, QuotaService.quotaCal()入参:{}", queryInfo);
        }
        quotaCalRecord.setQuotaSchemeID(queryInfo.getQuotaSchemeID());

        // 查询方案
        DynamicObject schemeDO = QuotaSchemeHelper.queryScheme(queryInfo.getQuotaSchemeID());
        if (schemeDO != null) {
            // 查询方案配置
            List<QuotaSchemeConfigInfo> schemeCfgInfos = QuotaSchemeHelper.querySchemeEntry(queryInfo.getQuotaSchemeID());

            //rawdatakey、rowdata全量
            Map<String, Map<String, Object>> unQuotaRawData = new LinkedHashMap<>(16);
            //rawdatakey、rowdata 已配额计算的，更新到配额计算记录
            Map<String, Map<String, Object>> quotaedRawData = new LinkedHashMap<>(16);
            // As in quotaQuery, this is the caller's map, refilled with the unmatched rows after
            // each handled entry. The LinkedHashMaps above keep its iteration order, which decides
            // the order rows are calculated in and therefore which row sees which running
            // quantities.
            Map<String, Map<String, Object>> reQuotaedRawData = queryInfo.getDataInfos();

            // Entries run in order and each sees only rows not yet calculated.
            for (QuotaSchemeConfigInfo cfgInfo : schemeCfgInfos) {
                //全部rawdata均被计算配额，跳出
                if (reQuotaedRawData == null || reQuotaedRawData.size() == 0) {
                    break;
                }
                // Copied because reQuotaedRawData is cleared during the bookkeeping below.
                for (Map.Entry<String, Map<String, Object>> rawData : reQuotaedRawData.entrySet()) {
                    unQuotaRawData.put(rawData.getKey(),rawData.getValue());
                }

                //获取配额方案的配置信息
                Set<String> matchKey = cfgInfo.getQuotaMatchKey();
                Long quotaCalRuleID = cfgInfo.getQuotaCalRuleID();
                // An entry without match keys or a rule is skipped entirely, bookkeeping included,
                // so the carried rows pass on unchanged.
                if (matchKey != null && quotaCalRuleID != null) {

                    //获取配额计算规则信息
                    QFilter  ruleIdFltr = new QFilter("id","=",quotaCalRuleID);
                    // The rule is loaded by id alone; its enable and status values are checked in
                    // code on the next lines.
                    DynamicObject quotaCalRuleDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule","id,number,enable,status,resultadjust,algorithm", new QFilter[]{ruleIdFltr});
                    DynamicObject algorithmDO = null;
                    // The algorithm is loaded only for a rule with enable "1" and status "C", and
                    // that rule must then have an algorithm set. Otherwise classname stays empty
                    // and calculateQuota marks each row as having no plugin.
                    if (quotaCalRuleDO != null && quotaCalRuleDO.get("enable").toString().equals("1") && quotaCalRuleDO.get("status").toString().equals("C")) {
                        QFilter  algorithmIdFltr = new QFilter("id","=",quotaCalRuleDO.getDynamicObject("algorithm").getPkValue());
                        // Only id and plugin matter below; the algorithm's own enable and status
                        // are loaded but not tested here.
                        algorithmDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotaalgorithm","id,number,enable,status,plugin", new QFilter[]{algorithmIdFltr});
                    }
                    String classname = "";
                    if(algorithmDO != null) {
                        classname = algorithmDO.getString("plugin");
                    }
                    // The adjust flag is read from the rule whether or not the rule passed the
                    // enable and status check above.
                    Boolean isResultAdjust = false;
                    if (quotaCalRuleDO != null) {
                        isResultAdjust = quotaCalRuleDO.getBoolean("resultadjust");
                    }

                    //分组字段
                    String grpField = getGrpField(matchKey);

                    // This branch calculates row by row; it is used when no group field applies.
                    if (grpField == null || grpField.equals("")) {
                        // 无分组获取配额
                        for (Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()) {
                            boolean match = true;
                            for(String mkey:matchKey) {
                                //有效日期是范围查询
                                if(!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")){
                                    //为空不查询
                                    if(null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                                        match = false;
                                    }
                                }
                            }
                            // The single-row wrapping mirrors quotaQueryExecutor, with "cal" so
                            // that date filters always apply.
                            if(match){
                                Map<String, Map<String, Object>> dataMap = new HashMap<>(1);
                                dataMap.put(data.getKey(), data.getValue());
                                List<Map<String, Map<String, Object>>> dataMapLst = new ArrayList<>(1);
                                dataMapLst.add(dataMap);
                                List<List<Map<String, Map<String, Object>>>> rawQuota = new ArrayList<>(1);
                                rawQuota.add(dataMapLst);
                                List<QuotaRecordDetailInfo> queryQuotaData = queryQuotaData(cfgInfo,grpField,null, rawQuota, "cal"); // 查询配额
                                // A row with no quota detail is skipped here and stays
                                // uncalculated for this entry.
                                if(queryQuotaData == null || queryQuotaData.size() == 0) {
                                    continue;
                                }
                                // qryDetailInfoList holds only this row's details and is cleared
                                // after them.
                                qryDetailInfoList.addAll(queryQuotaData);

                                for (QuotaRecordDetailInfo qryDetailInfo : qryDetailInfoList) {
                                    Map<Integer, List<Map<String, Object>>> quotaDefMap = qryDetailInfo.getQuotaQueryResultInfos();
                                    if (quotaDefMap == null || quotaDefMap.size() == 0) {
                                        continue;
                                    }

                                    //获取实际的配额记录单行的匹配字段组合，填充到配额计算明细行中...<以便累加配额汇总>
                                    //同优先级仅取第一条
                                    String currBatchMatchKey = getCurrBatchMatchKey(quotaDefMap, matchKey);

                                    // The raw row is needed for base quantity, unit and date; the
                                    // details carry only the key.
                                    String dataKey = qryDetailInfo.getDataKey();
                                    Map<String, Object> dataValue = unQuotaRawData.get(dataKey);
                                    // A null result means the raw row was missing or its material
                                    // could not be loaded, and the row is not calculated.
                                    QuotaRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo, dataValue);
                                    if(calDetailInfo == null){
                                        continue;
                                    }

                                    // The quantities already taken by earlier rows with the same
                                    // match-key combination are handed to this row's calculation.
                                    Map<String, Map<String, BigDecimal>> currBatchQuotaQty = quotaCalRecord.getCurrBatchQuotaQty(); //已累计的配额
                                    if(currBatchQuotaQty != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                        calDetailInfo.setCurrentBatchQuotaQty(currBatchQuotaQty.get(currBatchMatchKey));
                                    }
                                    log.info("Quota,calByRow,dataKey：{}；algorithm：{}；isResultAdjust：{}",qryDetailInfo.getDataKey(),classname,isResultAdjust);
                                    // calculateQuota returns either the executor's result or this
                                    // same detail marked as failed.
                                    calDetailInfo = calculateQuota(calDetailInfo,classname,isResultAdjust,null); //调用具体的算法，当算法都失败时，不保存一行。

                                    // A row with no calculation result is not added here, so the
                                    // bookkeeping below carries it to the next entry.
                                    if(calDetailInfo.getQuotaCalculateResultInfos() == null){
                                        continue;
                                    }
                                    // The row's quantities are written back under its match-key
                                    // combination. Values are replaced, not added: if key K holds
                                    // {x: 5} and this row returns {x: 8}, K becomes {x: 8}. The
                                    // three branches cover a record with K present, K absent, and
                                    // no map yet.
                                    Map<String, BigDecimal> currQuotaedMap = calDetailInfo.getCurrentBatchQuotaQty();
                                    //累计配额到记录单的本轮累计配额中
                                    if(currQuotaedMap != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                        for(Map.Entry<String, BigDecimal> quotaQty : currQuotaedMap.entrySet()){
                                            if(quotaCalRecord.getCurrBatchQuotaQty() != null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) != null) {
                                                quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey).put(quotaQty.getKey(), quotaQty.getValue());
                                            }else if(quotaCalRecord.getCurrBatchQuotaQty() != null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) == null) {
                                                Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
                                                rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                                quotaCalRecord.getCurrBatchQuotaQty().put(currBatchMatchKey, rsltQtyMap);
                                            }else if(quotaCalRecord.getCurrBatchQuotaQty() == null){
                                                Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
                                                rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                                Map<String, Map<String, BigDecimal>> rsltMap = new HashMap<>(16);
                                                rsltMap.put(currBatchMatchKey,rsltQtyMap);
                                                quotaCalRecord.setCurrBatchQuotaQty(rsltMap);
                                            }
                                        }
                                    }
                                    // The detail is kept even when its result map is empty; the
                                    // bookkeeping then treats such a row as unmatched.
                                    calDetailInfoList.add(calDetailInfo);
                                }
                                // Cleared so that the next row's details are not calculated a
                                // second time.
                                qryDetailInfoList.clear();
                            }
                        }
                    } else {
                        // 获取配额库的分组字段
                        String quotaGrpFld = cfgInfo.getQuotaTgtFieldMap() != null ? cfgInfo.getQuotaTgtFieldMap().get(grpField) : "";
                        // Without a mapped group column the batched filter cannot be built, so the
                        // entry is skipped along with its bookkeeping.
                        if(quotaGrpFld == null || quotaGrpFld.equals("")){
                            log.info("Quota，关键分组字段未做映射！");
                            continue;
                        }
                        // Rows that pass the non-null check keep their input order here.
                        Map<String, Map<String, Object>>  unGrpRawData = new LinkedHashMap<>(16);
                        for (Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()) {
                            boolean match = true;
                            for(String mkey:matchKey) {
                                //有效日期是范围查询
                                if(!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")){
                                    //为空不查询
                                    if(null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                                        match = false;
                                    }
                                }
                            }
                            if(match){
                                unGrpRawData.put(data.getKey(), data.getValue());
                            }
                        }

                        // Skipping here leaves the carried set unchanged, as in the query path.
                        if(unGrpRawData == null || unGrpRawData.size() == 0){
                            continue;
                        }
                        // rowdata分组，key:配额来源规则明细中的分组字段 value:rawdatakey、rowdata
                        List<List<Map<String, Map<String, Object>>>> rawDataGrp = rawDataProcessGroup(unGrpRawData, grpField);

                        // Batching is the same as in quotaQueryExecutor: distinct Long group
                        // values plus their row groups, flushed together.
                        Set<Long> fldIds = new HashSet<>(16);//每次批量调用查询的配额库的group字段值集合
                        List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota = new ArrayList<>(16);
                        // 1000 values per batch, or 1 per batch when grouping by org.
                        int batchSizeNum = 1000;
                        //按库存组织分组时每批一个
                        if(grpField.equals("org")){
                            batchSizeNum = 1;
                        }
                        for (int i = 0; i < rawDataGrp.size(); i++) {
                            List<Map<String, Map<String, Object>>> fldLst = rawDataGrp.get(i);
                            // An empty group ends the scan of the remaining groups;
                            // rawDataProcessGroup does not produce one.
                            if(fldLst.size() == 0){
                                break;
                            }
                            for (Map.Entry<String, Map<String, Object>> rowdata : fldLst.get(0).entrySet()) {
                                Map<String, Object> rowEntry = rowdata.getValue();
                                for (Map.Entry<String, Object> data : rowEntry.entrySet()) {
                                    if (grpField.equals(data.getKey())) {
                                        // Group values must be Long for this cast.
                                        fldIds.add((Long) data.getValue());
                                        reprocessForPrelimQuota.add(rawDataGrp.get(i));
                                        break;
                                    }
                                }
                            }
                            //查询配额
                            if (fldIds.size() == batchSizeNum) {
                                log.info("Quota,calByBatch，grpFld：{},fldIDs：{}",quotaGrpFld,fldIds);
                                // Cleared before filling so that this batch's lookup starts empty.
                                qryDetailInfoList.clear();
                                qryDetailInfoList.addAll(queryQuotaData(cfgInfo,quotaGrpFld,fldIds, reprocessForPrelimQuota, "cal"));
                                DataSet srcListPrelim = null;
                                // Source-list rows are fetched once per batch, only when the rule
                                // asks for result adjustment. The same DataSet is passed to every
                                // row's calculation and closed after the batch.
                                if(isResultAdjust) { // 需要结果调整时查询供应关系
                                    srcListPrelim = querySourceListPrelim(grpField, fldIds);
                                }
                                // Each detail goes through the same steps as in the row-by-row
                                // branch: match key, init, running quantities, calculation,
                                // write-back.
                                for (QuotaRecordDetailInfo qryDetailInfo : qryDetailInfoList) {
                                    Map<Integer, List<Map<String, Object>>> quotaDefMap = qryDetailInfo.getQuotaQueryResultInfos();
                                    if (quotaDefMap == null || quotaDefMap.size() == 0) {
                                        continue;
                                    }

                                    //获取实际的配额记录单行的匹配字段组合，填充到配额计算明细行中...<以便累加配额汇总>
                                    //同优先级仅取第一条
                                    String currBatchMatchKey = getCurrBatchMatchKey(quotaDefMap, matchKey);

                                    String dataKey = qryDetailInfo.getDataKey();
                                    Map<String, Object> dataValue = unQuotaRawData.get(dataKey);
                                    QuotaRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo, dataValue);
                                    if(calDetailInfo == null){
                                        continue;
                                    }

                                    Map<String, Map<String, BigDecimal>> currBatchQuotaQty = quotaCalRecord.getCurrBatchQuotaQty(); //已累计的配额
                                    if(currBatchQuotaQty != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                        calDetailInfo.setCurrentBatchQuotaQty(currBatchQuotaQty.get(currBatchMatchKey));
                                    }

                                    log.info("Quota,calByBatch,dataKey：{}；algorithm：{}；isResultAdjust：{}",dataKey,classname,isResultAdjust);
                                    calDetailInfo = calculateQuota(calDetailInfo,classname,isResultAdjust, srcListPrelim); //调用具体的算法，当算法都失败时，不保存一行。

                                    if(calDetailInfo.getQuotaCalculateResultInfos() == null){
                                        continue;
                                    }
                                    Map<String, BigDecimal> currQuotaedMap = calDetailInfo.getCurrentBatchQuotaQty();

                                    //累计配额到记录单的本轮累计配额中
                                    if(currQuotaedMap != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                        for(Map.Entry<String, BigDecimal> quotaQty : currQuotaedMap.entrySet()){
                                            if(quotaCalRecord.getCurrBatchQuotaQty() != null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) != null) {
                                                quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey).put(quotaQty.getKey(), quotaQty.getValue());
                                            }else if(quotaCalRecord.getCurrBatchQuotaQty() != null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) == null) {
                                                Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
                                                rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                                quotaCalRecord.getCurrBatchQuotaQty().put(currBatchMatchKey, rsltQtyMap);
                                            }else if(quotaCalRecord.getCurrBatchQuotaQty() == null){
                                                Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
                                                rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                                Map<String, Map<String, BigDecimal>> rsltMap = new HashMap<>(16);
                                                rsltMap.put(currBatchMatchKey,rsltQtyMap);
                                                quotaCalRecord.setCurrBatchQuotaQty(rsltMap);
                                            }
                                        }
                                    }
                                    calDetailInfoList.add(calDetailInfo);
                                }
                                // Closed only after every row of the batch has been calculated
                                // with it.
                                if (srcListPrelim != null) {
                                    srcListPrelim.close();
                                }
                                qryDetailInfoList.clear();
                                //清空分组字段值集合
                                fldIds.clear();
                                // After the flush both batch collections are empty, so the
                                // remainder check below sees only groups added since.
                                reprocessForPrelimQuota.clear();
                            }
                        }
                        // The final partial batch is handled exactly like a full one.
                        if (fldIds.size() > 0) {
                            log.info("Quota,calByRemain，grpFld：{},fldIDs：{}",quotaGrpFld,fldIds);
                            qryDetailInfoList.addAll(queryQuotaData(cfgInfo,quotaGrpFld,fldIds, reprocessForPrelimQuota, "cal"));
                            DataSet srcListPrelim = null;
                            if(isResultAdjust) { // 需要结果调整时查询供应关系
                                srcListPrelim = querySourceListPrelim(grpField, fldIds);
                            }
                            for (QuotaRecordDetailInfo qryDetailInfo : qryDetailInfoList) {
                                Map<Integer, List<Map<String, Object>>> quotaDefMap = qryDetailInfo.getQuotaQueryResultInfos();
                                if (quotaDefMap == null || quotaDefMap.size() == 0) {
                                    continue;
                                }

                                //获取实际的配额记录单行的匹配字段组合，填充到配额计算明细行中...<以便累加配额汇总>
                                //同优先级仅取第一条
                                String currBatchMatchKey = getCurrBatchMatchKey(quotaDefMap, matchKey);

                                String dataKey = qryDetailInfo.getDataKey();
                                Map<String, Object> dataValue = unQuotaRawData.get(dataKey);
                                QuotaRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo, dataValue);
                                if(calDetailInfo == null){
                                    continue;
                                }

                                Map<String, Map<String, BigDecimal>> currBatchQuotaQty = quotaCalRecord.getCurrBatchQuotaQty(); //已累计的配额
                                if(currBatchQuotaQty != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                    calDetailInfo.setCurrentBatchQuotaQty(currBatchQuotaQty.get(currBatchMatchKey));
                                }

                                log.info("Quota,calByRemain,dataKey：{}；algorithm：{}；isResultAdjust：{}",dataKey,classname,isResultAdjust);
                                calDetailInfo = calculateQuota(calDetailInfo,classname,isResultAdjust, srcListPrelim); //调用具体的算法，当算法都失败时，不保存一行。

                                if(calDetailInfo.getQuotaCalculateResultInfos() == null){
                                    continue;
                                }
                                Map<String, BigDecimal> currQuotaedMap = calDetailInfo.getCurrentBatchQuotaQty();
                                //累计配额到记录单的本轮累计配额中
                                if(currQuotaedMap != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                    for(Map.Entry<String, BigDecimal> quotaQty : currQuotaedMap.entrySet()){
                                        if(quotaCalRecord.getCurrBatchQuotaQty() != null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) != null) {
                                            quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey).put(quotaQty.getKey(), quotaQty.getValue());
                                        }else if(quotaCalRecord.getCurrBatchQuotaQty() != null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) == null) {
                                            Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
                                            rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                            quotaCalRecord.getCurrBatchQuotaQty().put(currBatchMatchKey, rsltQtyMap);
                                        }else if(quotaCalRecord.getCurrBatchQuotaQty() == null){
                                            Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
                                            rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                            Map<String, Map<String, BigDecimal>> rsltMap = new HashMap<>(16);
                                            rsltMap.put(currBatchMatchKey,rsltQtyMap);
                                            quotaCalRecord.setCurrBatchQuotaQty(rsltMap);
                                        }
                                    }
                                }
                                calDetailInfoList.add(calDetailInfo);
                            }
                            if (srcListPrelim != null) {
                                srcListPrelim.close();
                            }
                            qryDetailInfoList.clear();
                            fldIds.clear();
                            reprocessForPrelimQuota.clear();
                        }
                    }
                    //每次查询更新两个记录集（配额来源中查到配额的行，未查到配额的行）
                    reQuotaedRawData.clear();
                    //rawdata对应的配额记录
                    for (QuotaRecordDetailInfo detailInfo : calDetailInfoList) {
                        // A detail with calculation results marks its row as done; one without
                        // results is carried to the next entry.
                        if (detailInfo.getQuotaCalculateResultInfos() == null || detailInfo.getQuotaCalculateResultInfos().size() == 0) {
                            reQuotaedRawData.put(detailInfo.getDataKey(), unQuotaRawData.get(detailInfo.getDataKey()));
                        } else {
                            quotaedRawData.put(detailInfo.getDataKey(), unQuotaRawData.get(detailInfo.getDataKey()));
                        }
                    }
                    // Rows that produced no detail at all, for lack of quota, failed checks or a
                    // null init, are carried too.
                    for (Map.Entry<String, Map<String, Object>> undata : unQuotaRawData.entrySet()) {
                        if (!quotaedRawData.containsKey(undata.getKey())) {
                            reQuotaedRawData.put(undata.getKey(), undata.getValue());
                        }
                    }
                    unQuotaRawData.clear();
                }
            }

            // After all entries, each carried key not calculated gets a failed detail with one
            // combined message, since a bad condition and a missing quota are not told apart here.
            for (String undataKey : queryInfo.getDataInfos().keySet()) {
                if (!quotaedRawData.containsKey(undataKey)) {
                    QuotaRecordDetailInfo unQuotaedDetailInfo = new QuotaRecordDetailInfo();
                    unQuotaedDetailInfo.setDataKey(undataKey);
                    unQuotaedDetailInfo.setDataSuccess(false);
                    unQuotaedDetailInfo.setRecordDetail(ResManager.loadKDString("配额条件不符合或者配额来源中未查询到配额信息", "QuotaService_7", "mpscmm-msbd-quotamodel", new Object[0]));
                    calDetailInfoList.add(unQuotaedDetailInfo);
                    log.info("Quota,dataKey{}：配额条件不符合或者配额来源中未查询到配额信息", undataKey);
                }
            }

            quotaCalRecord.setQuotaRecordDetails(calDetailInfoList);
            // The record succeeds if at least one row was calculated by any entry, even if others
            // failed.
            if (quotaedRawData.size() == 0) {
                quotaCalRecord.setSuccess(false);
            } else {
                quotaCalRecord.setSuccess(true);
            }
        } else {
            // 未获取到配额方案
            quotaCalRecord.setSuccess(false);
            // The scheme id is passed as a message argument; no details are set on this path.
            quotaCalRecord.setDetail(ResManager.loadKDString("方案%s未找到配额方案，或配额方案不可用", "QuotaService_6", "mpscmm-msbd-quotamodel", new Object[]{queryInfo.getQuotaSchemeID().toString()}));
            log.info("Quota," + quotaCalRecord.getDetail());
        }

        // Output is logged only for 100 details or fewer.
        if(quotaCalRecord.getQuotaRecordDetails().size() <= 100) {
            log.info("Quota,QuotaService.quotaCal()出参:{}", quotaCalRecord);
        }

        //当前执行人
        DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
        // The executor id stays unset if the current user cannot be loaded.
        if (currentUserDO != null) {
            quotaCalRecord.setExecutorID((Long) currentUserDO.getPkValue()); // 当前执行人
        }

        quotaCalRecord.setExecuteEndTime(LocalDateTime.now());
        log.info("Quota,calEndTime：{} ",LocalDateTime.now());
        long calEndTime = System.currentTimeMillis();
        log.info("Quota,cal use time：{} ms ",(calEndTime - calStartTime));
        return quotaCalRecord;
    }

    /**
     * Builds the detail handed to the algorithm from the entry's settings, the looked-up quota
     * records and the raw row: base quantity, base unit, quota date and all raw fields as match
     * values.
     */
    private static QuotaRecordDetailInfo calDetailInfoInit(QuotaSchemeConfigInfo cfgInfo, QuotaRecordDetailInfo qryDetailInfo,
                                                           Map<String, Object> dataValue) {
        // Callers treat null as "skip this row".
        if (cfgInfo == null || qryDetailInfo == null || dataValue == null) {
            return null;
        }
        QuotaRecordDetailInfo calDetailInfo = new QuotaRecordDetailInfo();
        calDetailInfo.setQuotaSource(cfgInfo.getQuotaSource());
        calDetailInfo.setQuotaMappingID(cfgInfo.getQuotaMappingID());
        calDetailInfo.setMatchKey(cfgInfo.getQuotaMatchKey());
        calDetailInfo.setQuotaResultKey(cfgInfo.getQuotaResultKey());
        calDetailInfo.setQuotaCalRuleID(cfgInfo.getQuotaCalRuleID());
        calDetailInfo.setQuotaTgtFieldMap(cfgInfo.getQuotaTgtFieldMap());
        calDetailInfo.setQuotaQueryResultInfos(qryDetailInfo.getQuotaQueryResultInfos());

        String dataKey = qryDetailInfo.getDataKey();
        calDetailInfo.setDataKey(dataKey);
        // The raw row must hold a BigDecimal under "baseQty", or the cast fails.
        calDetailInfo.setUnprocessBaseQty((BigDecimal) dataValue.get("baseQty"));
        // "baseUnit" must be a Long when present.
        Long baseUnitID = (Long) dataValue.get("baseUnit");
        // Without a base unit, the material's base unit is used, loaded by the row's "material"
        // value; a material that cannot be loaded makes the row skip.
        if (CommonUtils.isNull(baseUnitID)) {
            // 未传基本单位时取物料的基本单位
            DynamicObject materialObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,baseunit", new QFilter[]{new QFilter("id", "=", dataValue.get("material"))});
            if (CommonUtils.isNull(materialObj)) { // 需要单独处理空指针情况
                return null;
            }
            calDetailInfo.setBaseUnitID((Long) materialObj.getDynamicObject("baseunit").getPkValue());
        } else {
            calDetailInfo.setBaseUnitID(baseUnitID);
        }
        // The quota date defaults to now. A "validdate" string must be in "yyyy-MM-dd HH:mm:ss"; a
        // parse failure is logged and the current time is kept.
        Date bizdate = new Date(System.currentTimeMillis());
        if(dataValue.get("validdate") != null) {
            try {
                // SimpleDateFormat is not thread-safe, so a local instance is made on each call.
                SimpleDateFormat simpleFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                bizdate = simpleFormate.parse((String)dataValue.get("validdate"));
            } catch (ParseException e) {
                log.error(e.toString());
            }
        }
        calDetailInfo.setQuotaDate(bizdate);

        // The whole raw row is passed as match values, not only the match keys.
        calDetailInfo.setMatchValues(dataValue);
        return calDetailInfo;
    }

    /**
     * Instantiates the plugin by class name and, if it extends AbstractQuotaStrategy, returns the
     * executor's result with dataSuccess true. An empty class name or another type marks the
     * incoming detail failed. An exception is logged, and the detail is returned as it stood.
     */
    private static QuotaRecordDetailInfo calculateQuota(QuotaRecordDetailInfo calDetailInfo,String classname,Boolean isResultAdjust,DataSet srcListPrelim) {
        QuotaStrategyExcutor quotaStrategyExcutor = new QuotaStrategyExcutor();
        quotaStrategyExcutor.setCalRecordDetailInfo(calDetailInfo);
        quotaStrategyExcutor.setIsResultAdjust(isResultAdjust);
        quotaStrategyExcutor.setSourcelistDS(srcListPrelim);
        Object quotaStrategyClass = null;
        try {
            // Empty and null class names both take the "plugin not found" path.
            if(classname != null && !classname.equals("")){
                quotaStrategyClass = TypesContainer.createInstance(classname);
                // Any class that is not an AbstractQuotaStrategy is rejected without running.
                if(quotaStrategyClass instanceof AbstractQuotaStrategy) {
                    quotaStrategyExcutor.setQuotaStrategy((AbstractQuotaStrategy)quotaStrategyClass);
                    // The detail returned by the executor replaces the one passed in.
                    calDetailInfo = quotaStrategyExcutor.executeAlgorithm(); //计算配额核心方法
                    calDetailInfo.setDataSuccess(true);
                }else {
                    calDetailInfo.setDataSuccess(false);
                    calDetailInfo.setRecordDetail(ResManager.loadKDString("未找到算法插件","QuotaService_8","mpscmm-msbd-quotamodel",new Object[0]));
                    log.info("Quota,QuotaCalRuleID：{} algorithmPlugin not find", calDetailInfo.getQuotaCalRuleID());
                }
            }else{
                calDetailInfo.setDataSuccess(false);
                calDetailInfo.setRecordDetail(ResManager.loadKDString("未找到算法插件","QuotaService_8","mpscmm-msbd-quotamodel",new Object[0]));
                log.info("Quota,QuotaCalRuleID：{} algorithmPlugin not find", calDetailInfo.getQuotaCalRuleID());
            }
        }catch (Exception ee){
            log.error("Quota,QuotaService.calculateQuota() "
                    + "的 待配额数据：{} "
                    + "配额来源：{} "
                    + "配额映射ID：{} "
                    + "配额匹配条件key：{} "
                    + "配额结果key：{} "
                    + "配额计算规则：{} 报错："
                    ,calDetailInfo.getDataKey(),calDetailInfo.getQuotaSource(),calDetailInfo.getQuotaMappingID(),calDetailInfo.getMatchKey()
                    ,calDetailInfo.getQuotaResultKey(),calDetailInfo.getQuotaCalRuleID(),ee);
        }
        // Callers rely on a non-null return, since they read getQuotaCalculateResultInfos at once.
        return calDetailInfo;
    }

    //查询供应关系
    private static DataSet querySourceListPrelim(String grpField,Set<Long> fldIds) {
        // The fields selected are header id, org, supplier, enable and status, plus entry
        // material, unit, dates and order-quantity limits, so the adjustment step can check each
        // supplier's limits.
        List<String> selectlistFields = new ArrayList<>();
        Collections.addAll(selectlistFields, "id", "entryentity.id", "org", "supplier", "enable", "status");
        Collections.addAll(selectlistFields, "entryentity.material", "entryentity.material.masterid.id", "entryentity.purchaseunit", "entryentity.expirydate");
        Collections.addAll(selectlistFields, "entryentity.maxbillqty", "entryentity.minbillqty", "entryentity.packagebatchqty", "entryentity.effectdate");
        Collections.addAll(selectlistFields, "entryentity.maxbillbaseqty", "entryentity.minbillbaseqty");
        // The field names are joined into one comma-separated select list.
        String selectFields = selectlistFields.stream().collect(Collectors.joining(","));

        // "1=1" is a base filter for the group condition to attach to; with no group values the
        // whole source list is queried.
        QFilter qfLst = QFilter.of("1=1");
        if(grpField != null && !grpField.equals("") && fldIds.size() > 0) {
            //按物料分组时用物料主档过滤供应关系
            if(grpField.equals("material")) {
                grpField = "entryentity.material.masterid.id";
            }
            qfLst.and(new QFilter(grpField, "in", fldIds));
        }
        // The caller owns the returned DataSet and must close it.
        return QueryServiceHelper.queryDataSet("sourceListQuery", "pm_sourcelist", selectFields, new QFilter[]{qfLst}, null);
    }


    /**
     * 获取分组字段
     * @param matchKey 配额匹配条件
     * @return String 分组字段
     */
    private static String getGrpField(Set<String> matchKey){
        // Never returns null: "material" wins over "org", and neither gives "". Example:
        // {"org","material","supplier"} gives "material".
        String grpFld = "";
        if(matchKey != null) {
            if (matchKey.contains("material")) {
                grpFld = "material";
            } else if (matchKey.contains("org")) {
                grpFld = "org";
            }
        }
        return grpFld;
    }




    /**
     * 按照字段对rawdata分组处理
     * @param rawData 待分组数据
     * @param grpFld 分组字段
     * @return List 分组后的数据
     */
    private static List<List<Map<String, Map<String, Object>>>> rawDataProcessGroup(Map<String, Map<String, Object>>  rawData,String grpFld){

        // Null is returned only for empty rows or an empty field; both callers rule these out
        // first.
        if(rawData == null || rawData.size() == 0 || grpFld == null || grpFld.equals("")){
            return null;
        }
        List<List<Map<String, Map<String, Object>>>> rawDataGrp = new ArrayList<>(16);

        // Distinct values come from a Set, so grouping uses equals: a Long 5 and an Integer 5
        // would form two groups. Group order follows Set iteration, not input order.
        Set<Object> grpFldSet = rawData.values().stream().filter(row -> row.containsKey(grpFld)).map(row -> row.get(grpFld)).collect(Collectors.toSet());

        // For each value every row and field is scanned, so the cost grows with values × rows ×
        // fields.
        for (Object fld : grpFldSet) {
            List<Map<String, Map<String, Object>>> grpFldList = new ArrayList<>(16);
            for (Map.Entry<String, Map<String, Object>> raw : rawData.entrySet()) {
                Map<String, Object> rawEntry = raw.getValue();
                for (Map.Entry<String, Object> entry : rawEntry.entrySet()) {
                    // Example: rows a{material:1}, b{material:2}, c{material:1} give two groups,
                    // [{a},{c}] and [{b}], each row in its own one-entry map.
                    if (grpFld.equals(entry.getKey()) && fld.equals(entry.getValue())) {
                        Map<String, Map<String, Object>> rawMap = new LinkedHashMap<>(16);
                        rawMap.put(raw.getKey(), raw.getValue());
                        grpFldList.add(rawMap);
                    }
                }
            }
            rawDataGrp.add(grpFldList);
        }
        return rawDataGrp;
    }

    /**
     * 获取配额：有分组字段值时先调用queryQuotaDataPrelim批量查询，再逐行过滤；
     * 否则逐行查询配额
     * @param cfgInfo 配置节点
     * @param grpField 分组字段
     * @param fldIds 分组字段值
     * @param reprocessForPrelimQuota 分组字段对应的rawdata
     * @param processType 查询类型
     * @return List 配额数据
     */
    private static List<QuotaRecordDetailInfo> queryQuotaData(QuotaSchemeConfigInfo cfgInfo, String grpField, Set<Long> fldIds, List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota, String processType){
        List<QuotaRecordDetailInfo> QuotaRecordDetailInfoLst;
        // fldIds may be null only when grpField is empty, because the check stops before
        // fldIds.size() is called.
        if(null != grpField && !grpField.equals("") && fldIds.size() > 0) {
            // In batch mode one query covers every group value, and each row is then filtered in
            // memory from copies of the result.
            DataSet prelimQuotaData = queryQuotaDataPrelim(cfgInfo,grpField,fldIds);
            QuotaRecordDetailInfoLst = filterQuotaPrelimData(cfgInfo,reprocessForPrelimQuota,prelimQuotaData,processType);
            // Closed only after filterQuotaPrelimData has read all of its copies.
            if (prelimQuotaData != null) {
                prelimQuotaData.close();
            }
        }else{
            // 非分组查询
            QuotaRecordDetailInfoLst = filterQuotaPrelimData(cfgInfo,reprocessForPrelimQuota,null,processType);
        }
        return QuotaRecordDetailInfoLst;
    }


    /**
     * 按分组字段值批量查询配额来源
     * @param cfgInfo 配额方案配置对象
     * @param grpField 分组字段
     * @param fldIds 分组字段值
     * @return DataSet 配额数据
     */
    private static DataSet queryQuotaDataPrelim(QuotaSchemeConfigInfo cfgInfo, String grpField, Set<Long> fldIds ){

        // The quota source is the entity named in the configuration entry.
        String srcEntity = cfgInfo.getQuotaSource(); //来源单据
        Map<String, String> tgtFldMap = cfgInfo.getQuotaTgtFieldMap();
        // Every mapped source column is selected, plus id for picking one record; an empty mapping
        // selects nothing and adds no id.
        String selectCols = StringUtils.join(tgtFldMap.values(),',');
        if(selectCols != null && !selectCols.equals("")){
            selectCols += ",id";
        }
        // 过滤条件
        QFilter qfLst = QFilter.of("1=1");
        // The entry's source range is turned into a filter on the source entity; null means no
        // range.
        FilterBuilder fb = QuotaSchemeHelper.convertStringToQFilter(cfgInfo.getSrcRange(),srcEntity);
        if(fb != null) {
            qfLst.and(fb.getQFilter());
        }

        // The IN list limits the query to the batch's group values.
        if(grpField != null && !grpField.equals("") && fldIds.size() > 0) {
            qfLst.and(new QFilter(grpField, "in", fldIds));
        }
        log.info("Quota,queryQuotaDataPrelim，entity：{}；selectors：{}；condition：{}",srcEntity,selectCols,qfLst);
        // The result is ordered by the mapped priority column.
        DataSet quotaDOs = QueryServiceHelper.queryDataSet("quotaQuery", srcEntity, selectCols, new QFilter[]{qfLst}, tgtFldMap.get("priority"));
        if (quotaDOs != null) {
            // The count runs on a copy, so the returned DataSet is left for the caller.
            log.info("Quota,queryQuotaDataPrelim.count：{}",quotaDOs.copy().count("id",false));
        }
        return quotaDOs;
    }

    /**
     * 可用配额过滤
     * @param cfgInfo 配置节点
     * @param reprocessForPrelimQuota 分组字段对应的rawdata
     * @param prelimQuotaData 批量查询的配额数据，为空时逐行查询
     * @param processType 查询类型
     * @return List 配额数据 @see QuotaRecordDetailInfo
     */
    private static List<QuotaRecordDetailInfo> filterQuotaPrelimData(QuotaSchemeConfigInfo cfgInfo,List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota,
                                                                     DataSet prelimQuotaData, String processType){

        // One detail is produced per raw row, even when no quota is found, in which case its
        // result map is empty.
        List<QuotaRecordDetailInfo> QuotaRecordDetailInfoLst = new ArrayList<>(16);

        String srcEntity = cfgInfo.getQuotaSource(); //来源单据
        //配额库具体字段和配额来源字段
        Map<String, String> tgtFldMap = cfgInfo.getQuotaTgtFieldMap();
        // The select list is built as in queryQuotaDataPrelim, so both paths read the same
        // columns.
        String selectCols = StringUtils.join(tgtFldMap.values(),',');
        if(selectCols != null && !selectCols.equals("")){
            selectCols += ",id";
        }
        // 获取配额匹配条件（配额来源字段）
        Set<String> matchKeys = cfgInfo.getQuotaMatchKey();
        // The source range filter is built once and used only on the row-by-row path; the batched
        // query already applied it.
        FilterBuilder fb = QuotaSchemeHelper.convertStringToQFilter(cfgInfo.getSrcRange(),srcEntity);

        // Three levels are walked: groups, the rows in each group, and the single key in each row
        // map.
        for(int i = 0; i < reprocessForPrelimQuota.size(); i++){
            List<Map<String, Map<String, Object>>> mapLst = reprocessForPrelimQuota.get(i);
            for(int j = 0; j < mapLst.size(); j++) {
                Map<String, Map<String, Object>> rowdatas = mapLst.get(j);
                for (Map.Entry<String, Map<String, Object>> rowdata : rowdatas.entrySet()) {
                    Map<String, Object> quotaRawData = rowdata.getValue();

                    // Each non-date match key becomes an equality on its mapped column. Example:
                    // material mapped to column M with the row's material 7 gives M = 7.
                    QFilter qfLst = QFilter.of("1=1");
                    for (String mKey : matchKeys) {
                        //配额匹配字段尽量不放在类变量中，用局部变量
                        if(!mKey.equalsIgnoreCase("validdate") && !mKey.equalsIgnoreCase("invaliddate")) {
                            QFilter qf = new QFilter(tgtFldMap.get(mKey), "=", quotaRawData.get(mKey));
                            qfLst.and(qf);
                        }
                    }
                    QFilter effectDateQF = null;
                    QFilter expiryDateQF = null;
                    // The comparison date is the row's validdate if it parses, otherwise now, as
                    // in calDetailInfoInit.
                    Date dateCont = new Date(System.currentTimeMillis());
                    if(quotaRawData.get("validdate") != null){
                        try {
                            SimpleDateFormat simpleFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateCont = simpleFormate.parse((String)quotaRawData.get("validdate"));
                        } catch (ParseException e) {
                            log.error(e.toString());
                        }
                    }
                    // A quota applies when its start is on or before the date and its end is on or
                    // after it.
                    effectDateQF = new QFilter(tgtFldMap.get("validdate"), "<=", dateCont);
                    expiryDateQF = new QFilter(tgtFldMap.get("invaliddate"), ">=", dateCont);

                    DataSet quotaDOs = null;
                    // Without batch data each row gets its own SQL query with the range and date
                    // conditions.
                    if(prelimQuotaData == null){
                        if (fb != null) {
                            qfLst.and(fb.getQFilter());
                        }
                        // 无分组查询，日期过滤条件放到sql
                        if(!("query".equals(processType) && !matchKeys.contains("validdate"))) {
                            if(effectDateQF != null) {
                                qfLst.and(effectDateQF);
                            }
                            if(expiryDateQF != null){
                                qfLst.and(expiryDateQF);
                            }
                        }
                        log.info("Quota,quotaDataPrelim is null，query Quota again,entity：{}；selectors：{}；conditions：{}",srcEntity,selectCols,qfLst);
                        // Ordered by priority, as in the batched query.
                        quotaDOs = QueryServiceHelper.queryDataSet("quotaQuery", srcEntity, selectCols, new QFilter[]{qfLst}, tgtFldMap.get("priority"));
                        if (quotaDOs != null) {
                            log.info("Quota,queryQuotaData again，count：{}",quotaDOs.copy().count("id",false));
                        }
                    }else{
                        //有分组查询，日期过滤条件放到DataSet查询
                        log.info("Quota，quotaDataPrelim by filter：{}",qfLst);
                        // Filtering a copy leaves the batch data intact for the next rows, and the
                        // QFilter text is used as the filter expression.
                        quotaDOs = prelimQuotaData.copy().filter(qfLst.toString());
                        // Both date filters are always built above, so only the processType check
                        // decides here.
                        if(effectDateQF !=null && expiryDateQF != null) {
                            // 根据生效/失效日期过滤配额
                            if(!("query".equals(processType) && !matchKeys.contains("validdate"))) {
                                Map<String, Object> dateMap = new HashMap<>(1);
                                dateMap.put("var", dateCont);
                                // The batch path filters on fixed entry date columns rather than
                                // the mapped names, so the batch data must carry these columns.
                                quotaDOs = quotaDOs.filter("entryentity.effectdate<=var", dateMap);
                                quotaDOs = quotaDOs.filter("entryentity.expirydate>=var", dateMap);
                            }
                        }
                        if (quotaDOs != null) {
                            log.info("Quota，quotaDataPrelim filtered results：{}",quotaDOs.copy().count("id",false));
                        }
                    }

                    // quotaId stays 0 if no row has a usable id.
                    Long quotaId = 0L;
                    if(quotaDOs == null){
                        continue;
                    }
                    // The id scan uses its own copy, so quotaDOs can still be filtered afterwards.
                    DataSet quotaIDDS = quotaDOs.copy();
                    if(quotaIDDS == null){
                        continue;
                    }
                    // Ids are read highest first, and the first non-null, non-zero id is kept.
                    quotaIDDS = quotaIDDS.select("id").orderBy(new String[]{"id desc"});
                    for(Row idrow:quotaIDDS ) {
                        quotaId = idrow.getLong("id");
                        if(quotaId != null && quotaId != 0) {
                            break;
                        }
                    }
                    //仅取id最大的一条配额
                    Map<String, Object> idMap = new HashMap<>(1);
                    idMap.put("idvar", quotaId);
                    // Only rows of that one record are kept; it may still have several rows.
                    DataSet quotaDefDOs = quotaDOs.filter("id=idvar", idMap);

                    // The detail is built even with no rows, and callers then read its empty
                    // result map as "no quota".
                    QuotaRecordDetailInfo recordDetailInfo = new QuotaRecordDetailInfo();
                    recordDetailInfo.setDataKey(rowdata.getKey());
                    recordDetailInfo.setQuotaSource(cfgInfo.getQuotaSource());
                    recordDetailInfo.setQuotaMappingID(cfgInfo.getQuotaMappingID());
                    recordDetailInfo.setMatchKey(cfgInfo.getQuotaMatchKey());

                    // Results are grouped by priority, and rows with the same priority keep the
                    // DataSet order.
                    Map<Integer, List<Map<String, Object>>> Defmap = new HashMap<>(16);
                    for (Row row : quotaDefDOs) {
                        // The priority column must be mapped and numeric.
                        Integer rank = row.getInteger(tgtFldMap.get("priority"));
                        Map<String, Object> quotaInfo = new HashMap<>(16);
                        for (Map.Entry<String, String> tgt : tgtFldMap.entrySet()) {
                            // Date fields are read with getDate and all other mapped fields as
                            // plain values, under the configuration's own keys.
                            if(!tgt.getKey().equalsIgnoreCase("validdate") && !tgt.getKey().equalsIgnoreCase("invaliddate") ){
                                quotaInfo.put(tgt.getKey(), row.get(tgt.getValue()));
                            }else {
                                quotaInfo.put(tgt.getKey(), row.getDate(tgt.getValue()));
                            }
                        }

                        // The source id is stored with each row so a result can be traced to its
                        // quota record.
                        quotaInfo.put("quotaId",row.get("id"));

                        if (Defmap.get(rank) == null) {
                            List<Map<String, Object>> DefList = new ArrayList<>(16);
                            DefList.add(quotaInfo);
                            Defmap.put(rank, DefList);
                        } else {
                            Defmap.get(rank).add(quotaInfo);
                        }
                    }
                    recordDetailInfo.setQuotaQueryResultInfos(Defmap);
                    recordDetailInfo.setQuotaCalRuleID(cfgInfo.getQuotaCalRuleID());
                    // dataSuccess is true even when no rows were found.
                    recordDetailInfo.setDataSuccess(true);

                    QuotaRecordDetailInfoLst.add(recordDetailInfo);
                }
            }
        }
        return QuotaRecordDetailInfoLst;
    }

    /**
     * Builds the running-quantity key from the first quota row of the lowest priority between 1
     * and 998. It joins the values of the non-date match keys with "$$". Example: material 10 and
     * supplier 20 give "10$$20", in Set iteration order.
     */
    private static String getCurrBatchMatchKey(Map<Integer, List<Map<String, Object>>> quotaDefMap, Set<String> matchKey){
        List<Map<String, Object>> quotaDefLst = new ArrayList<>(16);
        String currBatchMatchKey = "";
        // Priorities outside 1–998 are never looked at; if none is found, the key is "" and
        // callers skip accumulation.
        for (int m = 1; m < 999; m++) {
            quotaDefLst = quotaDefMap.get(m);
            if (quotaDefLst != null) {
                break;
            }
        }
        if (quotaDefLst != null) {
            StringBuilder currBatchMatchKeysb = new StringBuilder();
            for(String mkey:matchKey) {
                //有效日期是范围查询
                if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")) {
                    // The separator goes only between values. A match key with no mapped value
                    // adds the text "null".
                    if ("".equals(currBatchMatchKeysb.toString())) {
                        currBatchMatchKeysb.append(quotaDefLst.get(0).get(mkey));
                    } else {
                        currBatchMatchKeysb.append("$$").append(quotaDefLst.get(0).get(mkey));
                    }
                }
            }
            // The same match values always give the same key, so rows that matched the same quota
            // combination share one running total.
            currBatchMatchKey = currBatchMatchKeysb.toString();
        }
        return currBatchMatchKey;
    }
}
