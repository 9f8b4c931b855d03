/*
 * Loads enabled field-mapping records (msbd_fieldmap) by id from the cache and flattens their
 * entry rows into a map from the source field to a chosen column. getFieldMapById calls
 * getFieldMapObjById, so an unknown or disabled mapping gives an empty map, never null.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;

/**
 * @Description 字段映射（msbd_fieldmap）查询
 *
 */
public class FieldMapHelper {

  /**
   * 查询启用的字段映射
   *
   * @param fieldMapId 字段映射ID
   * @return DynamicObject 未找到或未启用时为null
   */
  public static DynamicObject getFieldMapObjById(Long fieldMapId) {
    QFilter qFilter = new QFilter("id", "=", fieldMapId);
    // Only records whose enable field equals "1" (EnableStatusEnum.ENABLE) are found; any other id
    // returns null.
    qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
    return BusinessDataServiceHelper.loadSingleFromCache("msbd_fieldmap", qFilter.toArray());
  }

  /**
   * 字段映射分录：标准字段(source)与指定列的对应关系
   *
   * @param fieldMapId 字段映射ID
   * @param type 取值列，如target
   * @return Map key:标准字段 value:映射字段，未找到时为空
   */
  public static Map<String, String> getFieldMapById(Long fieldMapId, String type) {
    Map<String, String> fieldMap = new LinkedHashMap<String, String>(16);
    DynamicObject fieldMapDO = getFieldMapObjById(fieldMapId);
    if (fieldMapDO == null) {
      return fieldMap;
    }
    for (DynamicObject entry : fieldMapDO.getDynamicObjectCollection("entryentity")) {
      // With type "target", QuotaExample's quotamap gives {supplier=entryentity.supplier,
      // material=entryentity.material, ...}. A repeated source value overwrites the earlier column
      // but keeps its first position in the LinkedHashMap.
      fieldMap.put(entry.getString("source"), entry.getString(type));
    }
    return fieldMap;
  }
}
