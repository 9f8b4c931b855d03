/*
 * Reads a usable quota scheme (msbd_quotascheme) from the cache and turns its calculation-setting
 * rows into QuotaSchemeConfigInfo objects ordered by priority. querySchemeEntry goes through
 * queryScheme, so an unknown, disabled or unaudited scheme yields an empty list. Each row's field
 * mapping is resolved through FieldMapHelper using its target column, and the comma-separated
 * match and result fields become ordered sets. A condition string can also be wrapped in a
 * FilterBuilder for a named entity.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaSchemeConfigInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 配额应用方案（msbd_quotascheme）查询
 *
 */
public class QuotaSchemeHelper {

  /**
   * 查询可用（启用且已审核）的配额应用方案
   *
   * @param schemeId 配额应用方案ID
   * @return DynamicObject 未找到或不可用时为null
   */
  public static DynamicObject queryScheme(Long schemeId) {
    QFilter qFilter = new QFilter("id", "=", schemeId);
    qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
    // The scheme must pass all three conditions: the id, enable "1" and status "C".
    qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
    return BusinessDataServiceHelper.loadSingleFromCache("msbd_quotascheme", qFilter.toArray());
  }

  /**
   * 方案的配额计算设置，按优先级升序，一行一个配置
   *
   * @param schemeId 配额应用方案ID
   * @return List 配额方案配置
   */
  public static List<QuotaSchemeConfigInfo> querySchemeEntry(Long schemeId) {
    List<QuotaSchemeConfigInfo> cfgInfos = new ArrayList<QuotaSchemeConfigInfo>(16);
    DynamicObject schemeDO = queryScheme(schemeId);
    if (schemeDO == null) {
      return cfgInfos;
    }
    // The rows are copied into a new list, so sorting does not reorder the loaded entry
    // collection.
    List<DynamicObject> entrys = new ArrayList<DynamicObject>(schemeDO.getDynamicObjectCollection("calsettingentity"));
    // List.sort is stable, so rows with equal priority keep their stored order. Rows with
    // priorities 2, 1, 1 come out as the two 1s in their original order, then 2.
    entrys.sort(Comparator.comparingInt(entry -> entry.getInt("priority")));
    for (DynamicObject entry : entrys) {
      QuotaSchemeConfigInfo cfgInfo = new QuotaSchemeConfigInfo();
      cfgInfo.setQuotaSource(entry.getString("quotasource"));
      DynamicObject quotaMapping = entry.getDynamicObject("quotamapping");
      // Without a mapping, both the mapping id and the field map stay null on the config.
      if (quotaMapping != null) {
        cfgInfo.setQuotaMappingID((Long) quotaMapping.getPkValue());
        cfgInfo.setQuotaTgtFieldMap(FieldMapHelper.getFieldMapById((Long) quotaMapping.getPkValue(), "target"));
      }
      // "material,org" becomes [material, org]; a blank condition becomes null rather than an
      // empty set.
      cfgInfo.setQuotaMatchKey(splitKeys(entry.getString("matchcondition")));
      cfgInfo.setQuotaResultKey(splitKeys(entry.getString("quotacalresult")));
      DynamicObject quotaCalRule = entry.getDynamicObject("quotacalrule");
      // Without a rule, quotaCalRuleID stays null.
      if (quotaCalRule != null) {
        cfgInfo.setQuotaCalRuleID((Long) quotaCalRule.getPkValue());
      }
      cfgInfo.setSrcRange(entry.getString("srcrangejson_tag"));
      cfgInfos.add(cfgInfo);
    }
    return cfgInfos;
  }

  /**
   * 条件文本转为过滤条件
   *
   * @param condition 条件
   * @param entityName 实体
   * @return FilterBuilder 条件为空时为null
   */
  public static FilterBuilder convertStringToQFilter(String condition, String entityName) {
    // Null, empty and whitespace-only conditions all return null.
    if (StringUtils.isBlank(condition)) {
      return null;
    }
    return new FilterBuilder(entityName, condition);
  }

  // 以逗号分隔的字段，为空时为null
  private static Set<String> splitKeys(String keys) {
    if (StringUtils.isBlank(keys)) {
      return null;
    }
    // StringUtils.split skips empty tokens, so "material,,org" gives [material, org]. Spaces are
    // not trimmed, so " org" keeps its space. A repeated name keeps its first position.
    return new LinkedHashSet<String>(Arrays.asList(StringUtils.split(keys, ",")));
  }
}
