/*
 * Adjusts a base quantity against the matching source-list entry and turns historical document
 * quantities into remaining quota rates. getQuotaedQtyBySourceList clamps or rounds the base
 * quantity using the entry's upper limit, lower limit and package size. getHistoryBillBaseQty
 * queries each data source configured on a calculation rule, sums base quantity per quota-result
 * group and keys each sum by the group's result values joined with "$$". getHistoryRate builds the
 * same key for each quota definition row and compares its share of the total with the target rate.
 * The two keys only match when both methods get the same result-key set.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRateDTO;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

/**
 * @Description 配额计算的具体规则
 *
 *              1.源清单数量调整 2.配额调整
 *
 */

public class QuotaAlgorithmHelper {
  private static final Log log = LogFactory.getLog(QuotaAlgorithmHelper.class);

  private static final BigDecimal ZERO = BigDecimal.ZERO;

  private static final int ONE = 1;

  /**
   * Scale passed to divide, so a quantity divided by the package size rounds up to a whole number
   * of batches.
   */
  private static final int zero = 0;

  /**
   * 根据源清单的组织、供应商、物料主数据ID、启用状态和审核状态进行一级过滤，
   * 传入源清单时再按业务日期进行二级过滤，然后按源清单的数量上下限和单批包装数调整业务基本数量
   *
   * @param supplierId 供应商ID
   * @param orgId 组织ID
   * @param materialId 物料ID
   * @param baseUnitQty 配额计算基数
   * @param bizDate 业务日期
   * @param materialMasterId 物料主数据ID
   * @param sourcelistDS 源清单
   * @return Map
   * @throws KDBizException
   */
  public static Map<String, BigDecimal> getQuotaedQtyBySourceList(
      Long supplierId,
      Long orgId,
      Long materialId,
      BigDecimal baseUnitQty,
      Date bizDate,
      Long materialMasterId,
      DataSet sourcelistDS)
      throws KDBizException {

    // 存放源清单调整后的数量信息

    // 组织，供应商，物料主数据ID，生效的，审核通过的 --一级过滤条件
    Map<String, BigDecimal> sourceListProcessMap = new HashMap<String, BigDecimal>(16);
    // First-level filter on organization, supplier, material master id, enabled status and audited
    // status. It is sent to the database when no dataset is passed, and otherwise applied in
    // memory through its string form.
    QFilter qFilter =
        new QFilter("org", "=", orgId);
    qFilter.and(new QFilter("supplier", "=", supplierId));
    // 物料的masterID字段,无法直接获取到物料主数据id,需要用entryentity.material.masterid查询才行
    qFilter.and(
        new QFilter("entryentity.material.masterid.id", "=", materialMasterId));
    qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
    qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
    DataSet srclst = null;

    // 只有源清单传过来为空是才去数据库查询
    if (sourcelistDS == null) {

      // Columns fetched when the source list has to be queried. The aliases are the same ones the
      // adjustment loop reads, such as entryentity.maxbillbaseqty.
      List<String> selectlistFields = new ArrayList<>();
      // 单据头上的字段
      Collections.addAll(selectlistFields, new String[] { "id",
          "entryentity.id", "org",
          "supplier", "enable",
          "status", "entryentity.material",
          "entryentity.material.masterid.id",
          "entryentity.purchaseunit",
          "entryentity.expirydate" });

      // 业务数量信息
      Collections.addAll(selectlistFields,
          new String[] { "entryentity.maxbillqty",
          "entryentity.minbillqty",
          "entryentity.packagebatchqty",
          "entryentity.effectdate" });

      // 基本数量信息
      Collections.addAll(selectlistFields,
          new String[] { "entryentity.maxbillbaseqty",
          "entryentity.minbillbaseqty" });
      String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
      // In this branch the filter has no business-date condition; bizDate is only applied to a
      // dataset the caller passes in.
      srclst =
          QueryServiceHelper.queryDataSet(
              "getSourceList",
              "pm_sourcelist",
              selectFields,
              qFilter.toArray(),
              null,
              1);
      // The count is taken on a copy so srclst can still be iterated below. An empty result is
      // only logged and falls through to the unadjusted branch.
      if (srclst == null || srclst.copy().count("org", false) == 0) {

        log.info(
            "Quota,sourceListQueryCondition（org/material/supplier）：{}", (Object) qFilter.toArray());
      }
    }
    // 二次过滤，单据日期在开始日期和结束日期之间
    else {
      // Filters a copy, so the caller's dataset can still be used after this call.
      srclst = sourcelistDS.copy().filter(qFilter.toString());
      // Binds bizDate to "var" for both expressions, keeping entries whose effect date is on or
      // before bizDate and whose expiry date is on or after it (both inclusive).
      Map<String, Object> dateMap = new HashMap<String, Object>(16);
      dateMap.put("var", bizDate);
      srclst = srclst.filter("entryentity.effectdate<=var", dateMap);
      srclst = srclst.filter("entryentity.expirydate>=var", dateMap);
      if (srclst == null || srclst.copy().count("org", false) == 0) {

        log.info("Quota,sourceListQueryCondition（date）：{}", bizDate);
      }
    }

    // 源清单调整后的基本数量
    BigDecimal quotaQty = ZERO;

    // 源清单不为空时按源清单调整数量，否则直接使用配额计算基数
    if (srclst != null && !srclst.isEmpty()) {

      // Every row overwrites quotaQty and the four map entries, so the last matching row decides
      // the result. Within a row the ifs run in order, and a later matching branch replaces an
      // earlier one.
      for (Row row : srclst) {
        // 源清单业务基本数量上限
        BigDecimal maxbillbaseqty =
            row.getBigDecimal("entryentity.maxbillbaseqty");
        // 源清单业务基本数量下限
        BigDecimal minbillbaseqty =
            row.getBigDecimal("entryentity.minbillbaseqty");
        // 源清单单批包装数
        BigDecimal packagebatchqty =
            row.getBigDecimal("entryentity.packagebatchqty");

        // 源清单数量调整
        // 若maxbillbaseqty为0,packagebatchqty也为0,则直接使用配额计算基数
        if (ZERO.compareTo(maxbillbaseqty) == 0) {
          // With no upper limit and no package size, the base quantity passes through unchanged.
          if (ZERO.compareTo(packagebatchqty) == 0) {
            quotaQty = baseUnitQty;
          } else {
            // Rounds up to whole batches. Example: base 25 and package 12 give 25/12 = 2.08,
            // rounded up to 3, times 12 = 36.
            quotaQty =
                (baseUnitQty.divide(packagebatchqty, zero, BigDecimal.ROUND_UP).multiply(packagebatchqty));
          }
        }
        // 若配额计算基数大于等于源清单最大值且最大值大于0 直接为最大值
        if (baseUnitQty.compareTo(maxbillbaseqty) >= 0 && maxbillbaseqty.compareTo(ZERO) > 0) {
          // Clamps to the upper limit. Example: base 60 with maximum 50 gives 50; the range branch
          // below then fails because 60 is not below 50.
          quotaQty = maxbillbaseqty;
        }
        // 若配额计算基数大于源清单数量下限,又小于源清单数量上限
        if (baseUnitQty.compareTo(minbillbaseqty) > 0
            && baseUnitQty.compareTo(maxbillbaseqty) < 0) {
          // 若单批包装数为0,则直接使用配额计算基数
          if (ZERO.compareTo(packagebatchqty) == 0) {
            // Reached only when the base lies strictly between the lower and upper limits.
            // Example: base 25, min 10, max 100 and package 0 keep 25, while package 12 gives 36.
            quotaQty = baseUnitQty;
          } else {
            // 余项配额=(配额计算基数/源清单包装数向上取整)*源清单包装数
            quotaQty =
                (baseUnitQty.divide(packagebatchqty, zero, BigDecimal.ROUND_UP).multiply(packagebatchqty));
          }
        }
        // 若配额计算基数小于等于源清单数量下限
        if (baseUnitQty.compareTo(minbillbaseqty) <= 0) {
          // 余项配额=源清单业务基本数量下限
          quotaQty = minbillbaseqty;
        }
        // 存放过滤后剩余数量
        sourceListProcessMap.put("srcAdjustBaseQty", quotaQty);
        // 存放过滤后最大数量
        sourceListProcessMap.put("maxBaseQty", maxbillbaseqty);
        // 存放过滤后最小数量
        sourceListProcessMap.put("minBaseQty", minbillbaseqty);
        // 存放过滤后单包数量
        sourceListProcessMap.put("packageBaseQty", packagebatchqty);
      }
      // The map keys are srcAdjustBaseQty for the adjusted quantity, plus maxBaseQty, minBaseQty
      // and packageBaseQty taken from the row that decided it.
      return sourceListProcessMap;
    } else {
      // With no matching entry the base quantity is used as is, and all three limits are reported
      // as zero.
      quotaQty = baseUnitQty;
      // 存放过滤后剩余数量
      sourceListProcessMap.put("srcAdjustBaseQty", quotaQty);
      // 存放过滤后最大数量
      sourceListProcessMap.put("maxBaseQty", ZERO);
      // 存放过滤后最小数量
      sourceListProcessMap.put("minBaseQty", ZERO);
      // 存放过滤后单包数量
      sourceListProcessMap.put("packageBaseQty", ZERO);
      return sourceListProcessMap;
    }
  }

  /**
   * 获取动态配额的每供应商订单基本数量
   *
   * @param calRuleID
   * @param calRecordDetailInfo
   * @return
   */
  public static Map<String, BigDecimal> getHistoryBillBaseQty(
      Long calRuleID, QuotaRecordDetailInfo calRecordDetailInfo) {
    // Quota definition rows grouped by an integer group number. Here and in getHistoryRate the
    // groups are probed from 1 to 998.
    Map<Integer, List<Map<String, Object>>> quotaDefMap = calRecordDetailInfo.getQuotaQueryResultInfos();
    // A missing rule, or a rule with no entries, makes the method return null rather than an empty
    // map.
    DynamicObject calRule =
        BusinessDataServiceHelper.loadSingleFromCache(
            "msbd_quotacalrule",
            new QFilter[] {
                new QFilter("id", "in", calRuleID) });
    if (calRule == null) {
      return null;
    }

    // 获取当前时间对应规则里的配额项数据
    List<Map<String, Object>> quotaDefLstForDate = new ArrayList<Map<String, Object>>(16);
    // 因为是测算，可能出现部分规则里没有配额定义
    for (int m = 1; m < 999; m++) {
      // The lowest-numbered group found supplies the period dates read below.
      quotaDefLstForDate = quotaDefMap.get(m);
      if (quotaDefLstForDate != null) {
        break;
      }
    }
    // 规则是否有期间,若有则是用户输入的开始结束日期，若无则都是null
    Map<String, Date> dateMap = new HashMap<String, Date>(16);
    // When the rule is period-based, the validity dates on the first row of that group become the
    // inclusive range for the document date filter. The Timestamps are converted to Date.
    if (calRule.getBoolean("period")) {
      Date startDate =
          new Date(((Timestamp) quotaDefLstForDate.get(0).get("validdate")).getTime()); // 测算开始日期
      Date endDate =
          new Date(((Timestamp) quotaDefLstForDate.get(0).get("invaliddate")).getTime()); // 测算结束日期
      dateMap.put("startDate", startDate);
      dateMap.put("endDate", endDate);
    }
    Set<String> QuotaRsltKey = calRecordDetailInfo.getQuotaResultKey();

    DataSet allHistoryData = null;
    DynamicObjectCollection calRuleEntrys =
        calRule.getDynamicObjectCollection("entryentity");
    // 配额规则里面没有分录
    if (calRuleEntrys == null || calRuleEntrys.size() == 0) {
      return null;
    }

    // Each rule entry queries one data source. An entry is skipped when it has no data source, no
    // data mapping, an empty mapping, or a match or result key that its mapping lacks.
    for (DynamicObject calRuleEntry : calRuleEntrys) {
      // 数据源
      String srcEntity =
          calRuleEntry.getDynamicObject("datasource") != null
          ? calRuleEntry.getDynamicObject("datasource").getString("number")
          : "";
          if (srcEntity == null || srcEntity.equals("")) {
            continue;
          }
          // The filter starts as 1=1 so the data-range filter, dates, match values and result
          // groups can all be appended with and.
          QFilter qfLst = QFilter.of("1=1");
          FilterBuilder fb =
              QuotaSchemeHelper.convertStringToQFilter(
                  calRuleEntry.getString("datarangejson_tag"), srcEntity);
          if (fb != null) {
            qfLst.and(fb.getQFilter());
          }

          // 没有数据映射的分录跳过
          if (calRuleEntry.getDynamicObject("datamapping") == null) {
            continue;
          }
          // 单据日期\基本单位\供应商\物料\组织映射关系

          Map<String, String> billTgtColMap =
              FieldMapHelper.getFieldMapById(
                  (Long)
                  calRuleEntry
                  .getDynamicObject("datamapping")
                  .getPkValue(),
                  "target");
          // billTgtColMap maps logical keys such as baseqty, date and the match and result keys to
          // field names on the source document.
          if (billTgtColMap == null || billTgtColMap.size() == 0) {
            continue;
          }

          // selectCols,需要查询出来验证用的字段 筛选条件的过滤
          // 先将map里确认baseqty字段真实字段名
          String billBaseQtyProp = billTgtColMap.get("baseqty");
          // 拼查询字段
          StringBuilder sb = new StringBuilder();
          // Builds "field as key" pairs separated by commas. Any field equal to the one mapped to
          // baseqty is aliased baseqty, so every queried dataset exposes a baseqty column.
          // Example: {baseqty: qty, supplier: supplier.id} gives "qty as baseqty ,supplier.id as
          // supplier".
          int k = 0;
          for (Map.Entry<String, String> entry : billTgtColMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(billBaseQtyProp)) {
              sb.append(entry.getValue()).append(" as baseqty ");
            } else {
              sb.append(entry.getValue())
              .append(" as ")
              .append(entry.getKey());
            }
            if (k < billTgtColMap.size() - 1) {
              sb.append(",");
            }
            k++;
          }
          String selectCols = sb.toString();
          if (selectCols == null || selectCols.equals("")) {
            continue;
          }

          // 如果是在期间范围内分析
          // 条件中增加日期的范围
          if (calRule.getBoolean("period")) {
            String srcDate = billTgtColMap.get("date");
            if (dateMap.get("startDate") != null) {
              qfLst.and(new QFilter(srcDate,">=",dateMap.get("startDate")));
            }
            if (dateMap.get("endDate") != null) {
              qfLst.and(new QFilter(srcDate,"<=",dateMap.get("endDate")));
            }
          }

          Set<String> matchKey = calRecordDetailInfo.getMatchKey();

          boolean isExistMatchKey = true;

          // Adds an equality filter for each match key using the record's match values. Validity
          // dates and baseqty are not equality criteria and are skipped, and an unmapped key drops
          // the whole entry.
          for (String mKey : matchKey) {
            if (mKey.equalsIgnoreCase("validdate")
                || mKey.equalsIgnoreCase("invaliddate")
                || mKey.equalsIgnoreCase("baseqty")) {
              continue;
            }

            if (billTgtColMap.get(mKey) == null) {
              isExistMatchKey = false;
              log.info("Quota,参考数据映射："
                  + calRuleEntry.getDynamicObject("datamapping").getPkValue()
                  + "中匹配字段" + mKey + "未在参考单据中作映射！");
              break;
            }
            QFilter matchQF =
                new QFilter(
                    billTgtColMap.get(mKey),
                    "=",
                    calRecordDetailInfo.getMatchValues().get(mKey));
            // 匹配字段可能有多个,因为是用and的关系，所以相当于一个匹配字段
            qfLst.and(matchQF);
          }
          if (!isExistMatchKey) {
            continue;
          }
          // 每一个团是一个框，每一个框里是and，多个框之间是or的关系
          // 获取quotaQtySupplier中的所有条件，合并到一起，用于查询
          QFilter quotaRsltQF = null;
          // Within each definition row the result-key equalities are joined with and, and separate
          // rows are joined with or. Example: rows for suppliers A and B give (supplier=A) or
          // (supplier=B). Iteration stops at the first unmapped result key.
          boolean isExistRsltKey = true;

          // 一个一个分组来
          for (int x = 1; x < 999 && isExistRsltKey; x++) {
            List<Map<String, Object>> quotaDefLst = quotaDefMap.get(x);
            if (quotaDefLst != null) {
              // 拼每一个测算对象的条件
              for (int m = 0; m < quotaDefLst.size() && isExistRsltKey; m++) {
                QFilter rsltQF = null;
                // 把配额项分组的值，放回到where条件中
                for (String rsltKey : QuotaRsltKey) {
                  if (rsltKey.equalsIgnoreCase("validdate")
                      || rsltKey.equalsIgnoreCase("invaliddate")) {
                    continue;
                  }

                  if (billTgtColMap.get(rsltKey) == null) {
                    isExistRsltKey = false;
                    log.info("Quota,参考数据映射："
                        + calRuleEntry.getDynamicObject("datamapping").getPkValue()
                        + "中结果字段" + rsltKey + "未在参考单据中作映射！");
                    break;
                  }
                  // 将这个团的条件拼起来
                  if (rsltQF == null) {
                    rsltQF =
                        new QFilter(
                            billTgtColMap.get(rsltKey),
                            "=",
                            quotaDefLst.get(m).get(rsltKey));
                  } else {
                    rsltQF.and(
                        new QFilter(
                            billTgtColMap.get(rsltKey),
                            "=",
                            quotaDefLst.get(m).get(rsltKey)));
                  }
                }
                // 把每个框的条件拼起来，因为多个框之间是or的关系
                if (quotaRsltQF == null) {
                  quotaRsltQF = rsltQF;
                } else {
                  quotaRsltQF.or(rsltQF);
                }
              }
            }
          }

          if (!isExistRsltKey) {
            continue;
          }
          // 所有的条件组合起来,只拼接每个团的筛选条件，并拼到条件中
          QFilter[] qf = new QFilter[] { qfLst.and(quotaRsltQF) };
          // qfLst.and(...) extends qfLst and returns it, so the final filter is the base
          // conditions and the or-group of result rows.
          DataSet rowDataSet =
              QueryServiceHelper.queryDataSet(
                  "DynamicQuotaStrategy", srcEntity, selectCols, qf, null);
          if (rowDataSet == null || rowDataSet.copy().count("baseqty", false) == 0) {
            log.info(
                "Quota,参考单据查询，单据实体：{}；查询字段：{}；查询条件：{}；配额结果条件：{}",
                srcEntity,
                selectCols,
                qf);
          }
          // Each entry's result is unioned onto the running dataset. While that dataset is still
          // null or empty, it is simply replaced by the entry's result.
          if (allHistoryData != null && !allHistoryData.isEmpty()) {
            allHistoryData = allHistoryData.union(rowDataSet);
          } else {
            allHistoryData = rowDataSet;
          }

          if (allHistoryData != null) {
            log.info("Quota,参考单据查询结果集：{}", allHistoryData.copy().count("baseqty", false));
          }
    }

    if (allHistoryData == null || allHistoryData.isEmpty()) {
      return null;
    }
    // 分组，因为一行数据只能测算一个框里的数据
    Map<String, BigDecimal> allSupplierQtyMap = new HashMap<String, BigDecimal>(16);

    // The array is sized for all result keys, but validity dates are skipped, so copyOf trims it
    // to the n keys actually filled.
    String[] grpbyStr = new String[QuotaRsltKey.size()];
    int n = 0;
    for (String rsltKey : QuotaRsltKey) {
      if (rsltKey.equalsIgnoreCase("validdate")
          || rsltKey.equalsIgnoreCase("invaliddate")) {
        continue;
      }
      grpbyStr[n] = rsltKey;
      n++;
    }

    // Sums baseqty per combination of result values, giving one row per quota group found in the
    // documents.
    DataSet allresult = allHistoryData.groupBy(Arrays.copyOf(grpbyStr, n)).sum("baseqty").finish();

    for (Row row : allresult) {
      BigDecimal oneSupplierBaseqty = row.getBigDecimal("baseqty");
      // 处理key
      StringBuilder currQtyKeysb = new StringBuilder();
      // Joins the result values with "$$" in the iteration order of QuotaRsltKey, for example
      // "1001$$2002". getHistoryRate builds its lookup key the same way.
      for (String rsltKey : QuotaRsltKey) {
        if (rsltKey.equalsIgnoreCase("validdate")
            || rsltKey.equalsIgnoreCase("invaliddate")) {
          continue;
        }
        if ("".equals(currQtyKeysb.toString())) {
          currQtyKeysb.append(row.getString(rsltKey));
        } else {
          currQtyKeysb.append("$$").append(row.getString(rsltKey));
        }
      }
      String currQtyKey = currQtyKeysb.toString();
      if (currQtyKey == null || "".equals(currQtyKey)) {
        continue;
      }
      allSupplierQtyMap.put(currQtyKey, oneSupplierBaseqty);
    }
    return allSupplierQtyMap;
  }

  /**
   * 获取订单分布百分比
   *
   * @param allSupplierQtyMap 所有供应商的订单基本数量
   * @param quotaDefMap 配置项条件组的数据
   * @param QuotaRsltKey 结果字段集合
   * @return 每个供应商的剩余配额比例
   */
  public static List<QuotaRateDTO> getHistoryRate(
      Map<String, BigDecimal> allSupplierQtyMap,
      Map<Integer, List<Map<String, Object>>> quotaDefMap,
      Set<String> QuotaRsltKey) {
    // Null is returned when there are no definition groups or no result keys, so callers must
    // handle null as well as an empty list.
    if (quotaDefMap == null || quotaDefMap.size() == 0) {
      return null;
    }
    if (QuotaRsltKey == null || QuotaRsltKey.size() == 0) {
      return null;
    }

    // 拿到所有供应商历史订单合计数量,为防止空指针调用
    BigDecimal allBillBaseQty = BigDecimal.ZERO;
    // The total over every key is the denominator for each historical share. If the map is null or
    // empty the total stays zero and every history rate becomes zero.
    if (allSupplierQtyMap != null && allSupplierQtyMap.size() > 0) {
      for (BigDecimal oneSupQty : allSupplierQtyMap.values()) {
        allBillBaseQty = allBillBaseQty.add(oneSupQty);
      }
    }

    // 存放供应商的配比分布
    BigDecimal historyRate = ZERO;

    BigDecimal supplierQty = ZERO;

    // 一个框一个框算差值
    List<QuotaRateDTO> rateDTO = new ArrayList<QuotaRateDTO>(16);

    // Produces one DTO per definition row, tagged with its group number m. The list is then
    // ordered by QuotaRateDTO.sortDynamicQuota.
    for (int m = 1; m < 999; m++) {
      List<Map<String, Object>> quotaDefLst = quotaDefMap.get(m);
      if (quotaDefLst != null) {
        for (int i = 0; i < quotaDefLst.size(); i++) {
          // 目标值
          BigDecimal targetRate = (BigDecimal) quotaDefLst.get(i).get("quotarate");
          // 拼一行的KEY
          StringBuilder currQtyKeysb = new StringBuilder();
          // Rebuilds the "$$"-joined key from the row's own result values, so it can be looked up
          // in allSupplierQtyMap.
          for (String rsltKey : QuotaRsltKey) {
            if (rsltKey.equalsIgnoreCase("validdate")
                || rsltKey.equalsIgnoreCase("invaliddate")) {
              continue;
            }
            if ("".equals(currQtyKeysb.toString())) {
              currQtyKeysb.append(quotaDefLst.get(i).get(rsltKey));
            } else {
              currQtyKeysb.append("$$").append(quotaDefLst.get(i).get(rsltKey));
            }
          }

          String currQtyKey = currQtyKeysb.toString();

          // 一个分组一个分组的处理
          if (currQtyKey != null) {
            // 获取供应商订单合计的基本单位数量
            if (allSupplierQtyMap != null && allSupplierQtyMap.size() > 0) {
              supplierQty = allSupplierQtyMap.get(currQtyKey);
            }
            // A row with no historical documents gets a rate of zero rather than being left out.
            if (ZERO.compareTo(allBillBaseQty) == 0 || supplierQty == null) {
              historyRate = ZERO;
            } else {
              // The share is rounded to two decimals before being scaled, so it has whole-percent
              // precision. Example: 30 of 70 gives 0.43, which becomes 43.00. The remaining rate
              // is the target minus this value, for example 50 - 43 = 7. A null target gives
              // -history - 1, which is always below zero for non-negative quantities.
              historyRate =
                  supplierQty
                  .divide(allBillBaseQty, 2, BigDecimal.ROUND_HALF_UP)
                  .multiply(BigDecimal.valueOf(100));
            }
            // 剩余配额比例=目标比例-历史比例，目标值为null时直接变成负值，表示供应商不能参与此订单
            BigDecimal surplusRate =
                targetRate != null ? targetRate.subtract(historyRate) : (ZERO.subtract(historyRate).subtract(BigDecimal.ONE));

                // 封装成DTO
                QuotaRateDTO acceptQuotaRate =
                    QuotaRateDTO.acceptQuotaRate(m, currQtyKey, surplusRate);
                // 拼起来 然后返回
                rateDTO.add(acceptQuotaRate);
          }
        }
      }
    }
    // 排序后返回
    return QuotaRateDTO.sortDynamicQuota(rateDTO);
  }
}
