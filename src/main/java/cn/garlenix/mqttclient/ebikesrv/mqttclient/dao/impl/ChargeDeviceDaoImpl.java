/*
 * Reads and writes charging-device and charging-plug records through one JdbcTemplate, joining
 * asset, operation-status, station and billing tables. Query methods start from one of three
 * shared SELECT prefixes, append a WHERE clause with ? parameters, and pass the rows to the
 * row-mapper fields. Single-row lookups turn an empty result into null or zero instead of an
 * exception. Loading a device's properties also loads its plugs, because the device mapper calls
 * getChargePlugPropsList for every row. Status writes use MySQL INSERT ... SELECT ... ON DUPLICATE
 * KEY UPDATE, so the first report creates a status row and later reports overwrite it.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.ArrayUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.DateUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.AssetStatus;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeDeviceDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceOps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargePlugProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CostInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class ChargeDeviceDaoImpl implements ChargeDeviceDao {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Shared prefix for operation-status queries, ending before WHERE so each caller appends its
     * own filter. The INNER JOIN drops ops rows that have no asset record. The selected column
     * names must match the ones cdoRowMapper reads.
     */
    private StringBuilder builderChargeDeviceOpsPreSQL() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT eac.buro, eac.subburo, eac.chargedeviceNo, eac.deviceId, eac.plugCount, eco.chargedeviceId, eco.opStatus, eco.latestCommTime ");
        sqlBuilder.append("  FROM ebike.ebike_chargedevice_ops eco ");
        sqlBuilder.append(" INNER JOIN ebike.ebike_assets_chargedevice eac ON eac.chargedeviceId = eco.chargedeviceId ");
        return sqlBuilder;
    }

    /**
     * Shared prefix for full device properties. Every join is LEFT, so a device with no ops row,
     * no station record or no billing scheme still yields a row, with NULLs in those columns. A
     * station tied to several schemes through ebike_cs_bs_rela yields one row per scheme.
     */
    private StringBuilder builderChargeDevicePropsPreSQL() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT eac.buro, eac.subburo, eac.chargedeviceNo, eac.deviceId, eac.protocolType, eac.protocolVersion, eac.plugCount, eac.factory, eac.modelNo ");
        sqlBuilder.append("     , eac.`status`, eac.chargedeviceId, eac.importTime, eac.installTime, eac.runTime, eac.dismantleTime, eac.mqttBrokerHostIp, eac.mqttBrokerHostPort, eac.serverSubTopic ");
        sqlBuilder.append("     , ops.opStatus, ops.latestCommTime, ecd.deviceParams ");
        sqlBuilder.append("     , ecd.chargestationId, ebs.schemeId, ebs.schemeType, ebs.unitPrice1, ebs.unitPrice2, ebs.unitPrice3, ebs.minCharge, ebs.isReturn ");
        sqlBuilder.append("  FROM ebike.ebike_assets_chargedevice eac ");
        sqlBuilder.append("  LEFT JOIN ebike.ebike_chargedevice_ops ops ON ops.chargedeviceId = eac.chargedeviceId ");
        sqlBuilder.append("  LEFT JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = eac.chargedeviceId ");
        sqlBuilder.append("  LEFT JOIN ebike.ebike_cs_bs_rela cbr ON cbr.chargestationId = ecd.chargestationId ");
        sqlBuilder.append("  LEFT JOIN ebike.ebike_billingscheme ebs ON ebs.schemeId = cbr.schemeId ");
        return sqlBuilder;
    }

    /**
     * Shared prefix for plug queries. The computed status column turns opStatus '1' into 'U', '2'
     * into 'R', and anything else into 'F', including NULL from a missing ops row. The raw
     * opStatus is also selected unchanged.
     */
    private StringBuilder builderChargePlugPropsPreSQL() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ecd.deviceId, ecp.plugId, ecd.chargedeviceNo, ecp.plugSn, CASE ops.opStatus WHEN '1' THEN 'U' WHEN '2' THEN 'R' ELSE 'F' END AS `status`, ecd.`id` AS chargedeviceId, ecp.`id` AS chargeplugId, ops.opStatus, ops.opStatusTime ");
        sqlBuilder.append("  FROM cisp_dev.dev_ebikechargeplug ecp ");
        sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.`id` = ecp.chargedeviceId ");
        sqlBuilder.append("  LEFT JOIN ebike.ebike_chargeplug_ops ops ON ops.chargeplugId = ecp.`id` ");
        return sqlBuilder;
    }

    /**
     * Reads only the first column, for single-column queries such as getNewUpdatedDeviceIds.
     */
    private final RowMapper<String> strRowMapper = (rs, rowNum) -> {
        return rs.getString(1);
    };

    /**
     * Maps rows from the ops prefix. latestCommTime is converted without a null check; the timeout
     * query's latestCommTime < ? condition excludes rows where it is NULL, so each row that query
     * returns has a value to convert.
     */
    private final RowMapper<ChargeDeviceOps> cdoRowMapper = (rs, rowNum) -> {
        ChargeDeviceOps cdo = new ChargeDeviceOps();
        // orgNo comes from subburo, not buro, which matches the subburo filter used by
        // getChargeDevicePropsByChargedeviceNo.
        cdo.setOrgNo(rs.getString("subburo"));
        cdo.setChargedeviceNo(rs.getString("chargedeviceNo"));
        cdo.setDeviceId(rs.getString("deviceId"));
        cdo.setPlugCount(rs.getInt("plugCount"));
        cdo.setChargedeviceId(rs.getLong("chargedeviceId"));
        cdo.setOpStatus(rs.getString("opStatus"));
        cdo.setLatestCommTime(new Date(rs.getTimestamp("latestCommTime").getTime()));

        return cdo;
    };

    /**
     * Maps one row of the properties prefix into ChargeDeviceProps, then runs a further plug query
     * for the same deviceId. A list of N devices therefore costs N+1 queries.
     */
    private final RowMapper<ChargeDeviceProps> cdpRowMapper = (rs, rowNum) -> {
        ChargeDeviceProps cdp = new ChargeDeviceProps();
        // deviceId
        cdp.setDeviceId(rs.getString("deviceId"));
        // orgNo
        cdp.setOrgNo(rs.getString("subburo"));
        // chargedeviceNo
        cdp.setChargedeviceNo(rs.getString("chargedeviceNo"));
        // chargeDeviceProtocol
        if (StringUtils.equals("mqtt.yjm2m", rs.getString("protocolType"))) {
            // Within protocol type mqtt.yjm2m the version selects the constant: 201710, 201712,
            // 201801 and 201804 each have one, and any other version gives UNKNOWN.
            if (StringUtils.equals("201710", rs.getString("protocolVersion"))) {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201710);
            } else if (StringUtils.equals("201712", rs.getString("protocolVersion"))) {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201712);
            } else if (StringUtils.equals("201801", rs.getString("protocolVersion"))) {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201801);
            } else if (StringUtils.equals("201804", rs.getString("protocolVersion"))) {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201804);
            } else {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.UNKNOWN);
            }
        } else if (StringUtils.equals("mqtt.ebike", rs.getString("protocolType"))) {
            // mqtt.ebike knows only versions 201804 and 201805. Version 201804 maps to
            // MQTT_EBIKE_201804 here but to MQTT_YJM2M_201804 under mqtt.yjm2m, so type and
            // version must both match. mqtt.ebike with 201710 falls through to UNKNOWN.
            if (StringUtils.equals("201804", rs.getString("protocolVersion"))) {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804);
            } else if (StringUtils.equals("201805", rs.getString("protocolVersion"))) {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805);
            } else {
                cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.UNKNOWN);
            }
        } else {
            // Any protocolType other than the two above gives UNKNOWN, whatever the version.
            cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.UNKNOWN);
        }
        // factory
        cdp.setFactory(rs.getString("factory"));
        // modelNo
        cdp.setModelNo(rs.getString("modelNo"));
        // plugCount
        cdp.setPlugCount(rs.getInt("plugCount"));
        // opStatus
        cdp.setOpStatus(rs.getString("opStatus"));
        // latestCommTime
        if (rs.getTimestamp("latestCommTime") != null)
            cdp.setLatestCommTime(new Date(rs.getTimestamp("latestCommTime").getTime()));
        // status
        cdp.setStatus(rs.getString("status"));
        // chargedeviceId
        cdp.setChargedeviceId(rs.getLong("chargedeviceId"));
        // importTime
        if (rs.getTimestamp("importTime") != null)
            cdp.setImportTime(new Date(rs.getTimestamp("importTime").getTime()));
        // installTime
        if (rs.getTimestamp("installTime") != null)
            cdp.setInstallTime(new Date(rs.getTimestamp("installTime").getTime()));
        // runTime
        if (rs.getTimestamp("runTime") != null)
            cdp.setRunTime(new Date(rs.getTimestamp("runTime").getTime()));
        // dismantleTime
        if (rs.getTimestamp("dismantleTime") != null)
            cdp.setDismantleTime(new Date(rs.getTimestamp("dismantleTime").getTime()));
        // mqttBrokerHostIp
        cdp.setMqttBrokerHostIp(rs.getString("mqttBrokerHostIp"));
        // mqttBrokerHostPort
        cdp.setMqttBrokerHostPort(rs.getString("mqttBrokerHostPort"));
        // serverSubTopic
        cdp.setServerSubTopic(rs.getString("serverSubTopic"));
        // paramsMap - JSONObejct解析
        String deviceParams = rs.getString("deviceParams");
        // deviceParams holds JSON. A blank value leaves paramsMap and attachParamsMap unset rather
        // than empty.
        if (StringUtils.isNotBlank(deviceParams)) {
            // The JSON is parsed as a raw Map and its nested objects under params and attachParams
            // are taken as string maps. For example {"params":{"k":"v"}} sets paramsMap to {k=v}.
            // Because of generic erasure, the casts below do not verify that the values are
            // Strings.
            Map deviceParamsMap = JsonConvertUtils.convertFromString(Map.class, deviceParams);
            if (deviceParamsMap != null && deviceParamsMap.get("params") != null) {
                Map<String, String> paramsMap = (Map<String, String>)deviceParamsMap.get("params");
                if (paramsMap != null)
                    cdp.setParamsMap(paramsMap);
            }
            // attachParams is handled independently of params, so either map can be set without
            // the other.
            if (deviceParamsMap != null && deviceParamsMap.get("attachParams") != null) {
                Map<String, String> attachParamsMap = (Map<String, String>)deviceParamsMap.get("attachParams");
                if (attachParamsMap != null)
                    cdp.setAttachParamsMap(attachParamsMap);
            }
        }
        // chargestationId
        cdp.setChargestationId(rs.getLong("chargestationId"));
        // schemeId
        cdp.setBillingSchemeId(rs.getString("schemeId"));
        // schemeType
        cdp.setBillingSchemeType(rs.getString("schemeType"));
        // billingUnitPrice1
        cdp.setBillingUnitPrice1(rs.getDouble("unitPrice1"));
        // billingUnitPrice2
        cdp.setBillingUnitPrice2(rs.getDouble("unitPrice2"));
        // billingUnitPrice3
        cdp.setBillingUnitPrice3(rs.getDouble("unitPrice3"));
        // minCharge
        cdp.setMinChargeMoney(rs.getDouble("minCharge"));
        // isReturn
        cdp.setIsReturn(rs.getString("isReturn"));
        // plugPropsMap
        Map<Integer, ChargePlugProps> plugPropsMap = new HashMap<>();
        // Plugs are fetched by the deviceId just mapped and keyed by plugSn. If two plugs share a
        // plugSn, the later one in the result replaces the earlier.
        List<ChargePlugProps> cppList = getChargePlugPropsList(cdp.getDeviceId());
        for (ChargePlugProps cpp : cppList) {
            plugPropsMap.put(cpp.getPlugSn(), cpp);
        }
        // A device with no plugs keeps plugPropsMap unset instead of receiving an empty map.
        if (MapUtils.isNotEmpty(plugPropsMap))
            cdp.setPlugPropsMap(plugPropsMap);

        return cdp;
    };

    /**
     * Maps rows from the plug prefix. status is the computed U/R/F column, while opStatus is the
     * raw ops value and is NULL when the plug has no ops row. opStatusTime is null-checked for the
     * same reason.
     */
    private final RowMapper<ChargePlugProps> cppRowMapper = (rs, rowNum) -> {
        ChargePlugProps cpp = new ChargePlugProps();
        // deviceId
        cpp.setDeviceId(rs.getString("deviceId"));
        // plugId
        cpp.setPlugId(rs.getString("plugId"));
        // chargeplugId
        cpp.setChargeplugId(rs.getLong("chargeplugId"));
        // plugSn
        cpp.setPlugSn(rs.getInt("plugSn"));
        // opStatus
        cpp.setOpStatus(rs.getString("opStatus"));
        // opStatusTime
        if (rs.getTimestamp("opStatusTime") != null)
            cpp.setOpStatusTime(new Date(rs.getTimestamp("opStatusTime").getTime()));
        // status
        cpp.setStatus(rs.getString("status"));

        return cpp;
    };

    /**
     * Columns are read by position, so the 19-column SELECT order in both queries of
     * getBillingInfoByDeviceId must stay in step with this mapper. Column 3 is the literal '01'
     * for a user's scheme and '00' for the station default.
     */
    private final RowMapper<BillingInfo> biRowMapper = (rs, rowNum) -> {
        BillingInfo bi = new BillingInfo();
        bi.setOrgNo(rs.getString(1));
        bi.setChargestationId(rs.getLong(2));
        bi.setCsbsType(rs.getString(3));
        bi.setSchemeId(rs.getString(4));
        bi.setSchemeType(rs.getString(5));
        bi.setUnitPrice1(rs.getDouble(6));
        bi.setUnitPrice2(rs.getDouble(7));
        bi.setUnitPrice3(rs.getDouble(8));
        bi.setUnitPrice4(rs.getDouble(9));
        bi.setUnitPrice5(rs.getDouble(10));
        // stepCount and the step powers are read with getInt and prices with getDouble, so NULL
        // columns become 0 or 0.0 by JDBC rules.
        bi.setStepCount(rs.getInt(11));
        bi.setStepPower1(rs.getInt(12));
        bi.setStepPower2(rs.getInt(13));
        bi.setStepPower3(rs.getInt(14));
        bi.setStepPower4(rs.getInt(15));
        bi.setMinCharge(rs.getDouble(16));
        bi.setIsReturn(rs.getString(17));
        bi.setClosingPeriod(rs.getInt(18));
        bi.setMaxChargeTime(rs.getInt(19));
        return bi;
    };

    /**
     * Reads columns by position, like biRowMapper, so its five columns must match the SELECT order
     * in getCostInfoByDeviceId.
     */
    private final RowMapper<CostInfo> ciRowMapper = (rs, rowNum) -> {
        CostInfo ci = new CostInfo();
        ci.setOrgNo(rs.getString(1));
        ci.setCostSchemeId(rs.getString(2));
        ci.setCostSchemeNo(rs.getString(3));
        ci.setCostSchemeName(rs.getString(4));
        ci.setCostUnitPrice(rs.getDouble(5));
        return ci;
    };

    /**
     * The single data source for every query and update in this class; set by the constructor and
     * never reassigned.
     */
    private final JdbcTemplate ebikeJdbcTemplate;

    public ChargeDeviceDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
        this.ebikeJdbcTemplate = ebikeJdbcTemplate;
    }

    /**
     * Finds devices whose recorded opStatus is '1' and whose latest communication is more than 30
     * minutes old. The cut-off comes from the application clock at call time: a call at 10:40
     * selects latestCommTime before 10:10.
     */
    @Override
    public List<ChargeDeviceOps> getTimeoutChargeDeviceOpsList() {

        StringBuilder sqlBuilder = this.builderChargeDeviceOpsPreSQL();
        List<Object> params = new ArrayList<>();

        sqlBuilder.append(" WHERE eco.opStatus = ? ");
        params.add("1");

        sqlBuilder.append("   AND eco.latestCommTime < ? ");
        params.add(DateUtils.addMinutes(new Date(), -30));

        return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), cdoRowMapper);
    }

    /**
     * Batch-sets opStatus from '1' to '2' for devices returned by getTimeoutChargeDeviceOpsList,
     * one statement per list entry. The opStatus = '1' condition leaves alone any device whose
     * status moved away from '1' between the read and this update.
     */
    @Override
    public void lockTimeoutChargeDeviceOpsList(final List<ChargeDeviceOps> cdoList) {
        if (CollectionUtils.sizeIsNotEmptyIgnoreNull(cdoList)) {
            String sql = "UPDATE ebike.ebike_chargedevice_ops cdo SET cdo.opStatus = '2' WHERE cdo.opStatus = '1' AND cdo.chargedeviceId = ? ";
            ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

                @Override
                public int getBatchSize() {
                    return cdoList.size();
                }

                @Override
                public void setValues(PreparedStatement ps, int rowNum) throws SQLException {
                    // rowNum is the batch index, so entry i of cdoList binds the i-th statement.
                    ChargeDeviceOps cdo = cdoList.get(rowNum);

                    ps.setLong(1, cdo.getChargedeviceId());
                }
            });
        }
    }

    /**
     * No filters and no ordering: every asset device row, plus one plug query per device from
     * cdpRowMapper.
     */
    @Override
    public List<ChargeDeviceProps> getAllChargeDevicePropsList() {
        return getChargeDevicePropsList(null, null);
    }

    /**
     * Returns deviceIds whose import, install, run or dismantle time, station-scheme link effTime
     * or scheme updateTime is at or after lastLoadTime, so a caller can reload only those devices.
     * The six conditions are ORed together. A device whose station links several schemes can
     * appear more than once.
     */
    @Override
    public List<String> getNewUpdatedDeviceIds(Date lastLoadTime) {
        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();

        sqlBuilder.append("SELECT eac.deviceId ");
        sqlBuilder.append("  FROM ebike.ebike_assets_chargedevice eac ");
        sqlBuilder.append("  LEFT JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = eac.chargedeviceId ");
        sqlBuilder.append("  LEFT JOIN ebike.ebike_cs_bs_rela cbr ON cbr.chargestationId = ecd.chargestationId ");
        sqlBuilder.append("  LEFT JOIN ebike.ebike_billingscheme ebs ON ebs.schemeId = cbr.schemeId ");
        // Each ? gets its own copy of lastLoadTime, so the order of params.add calls must follow
        // the order of the placeholders.
        sqlBuilder.append(" WHERE eac.importTime >= ? ");
        params.add(lastLoadTime);
        sqlBuilder.append("    OR eac.installTime >= ? ");
        params.add(lastLoadTime);
        sqlBuilder.append("    OR eac.runTime >= ? ");
        params.add(lastLoadTime);

        sqlBuilder.append("    OR eac.dismantleTime >= ? ");
        params.add(lastLoadTime);

        sqlBuilder.append("    OR cbr.effTime >= ? ");
        params.add(lastLoadTime);
        sqlBuilder.append("    OR ebs.updateTime >= ? ");
        params.add(lastLoadTime);

        return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), strRowMapper);
    }

    /**
     * Builds a filtered, ordered properties query. Each paramsMap key is inserted into the SQL as
     * a column expression compared with = ?, and each ordersList entry is inserted as written.
     * Keys must therefore use the prefix aliases, for example eac.subburo or ops.opStatus.
     */
    @Override
    public List<ChargeDeviceProps> getChargeDevicePropsList(Map<String, Object> paramsMap, List<String> ordersList) {
        StringBuilder sqlBuilder = this.builderChargeDevicePropsPreSQL();
        List<Object> params = new ArrayList<>();

        // WHERE 1 = 1 lets every filter start with AND, whether or not it is the first one.
        sqlBuilder.append(" WHERE 1 = 1 ");

        if (MapUtils.isNotEmpty(paramsMap)) {
            for (String key : paramsMap.keySet()) {
                sqlBuilder.append("   AND ").append(key).append(" = ? ");
                // Values are bound in the same keySet iteration that appended the keys, so
                // placeholders and values stay aligned.
                params.add(paramsMap.get(key));
            }
        }

        // Entries are joined with commas: ["eac.subburo", "eac.chargedeviceNo DESC"] gives ORDER
        // BY eac.subburo, eac.chargedeviceNo DESC. A null or empty list adds no ORDER BY.
        if (ordersList != null && ordersList.size() > 0) {
            sqlBuilder.append(" ORDER BY ");
            int idx = 0;
            for (String orders : ordersList) {
                if (idx > 0) {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append(orders);
                idx ++;
            }
        }

        return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), cdpRowMapper);
    }

    /**
     * Looks up a single device by deviceId, including its plug map, through the same mapper as the
     * list queries.
     */
    @Override
    public ChargeDeviceProps getChargeDeviceProps(String deviceId) {

        if (StringUtils.isNotBlank(deviceId)) {
            StringBuilder sqlBuilder = this.builderChargeDevicePropsPreSQL();
            List<Object> params = new ArrayList<>();

            // LIMIT 1: a station linked to several billing schemes joins one row per scheme.
            sqlBuilder.append(" WHERE eac.deviceId = ? LIMIT 1 ");
            params.add(deviceId);
            ChargeDeviceProps cdp;
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("sql       : " + sqlBuilder.toString());
                    logger.debug("params    : " + Arrays.toString(params.toArray()));
                }
                // queryForObject throws EmptyResultDataAccessException when there are no rows,
                // which becomes null here. A blank deviceId returns null without a query.
                cdp = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), cdpRowMapper);
            } catch (EmptyResultDataAccessException _erdae) {
                cdp = null;
            }
            return cdp;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getChargeDeviceProps, but keyed by subburo and chargedeviceNo. Both must be
     * non-blank, otherwise null is returned without a query. LIMIT 1 keeps queryForObject from
     * failing on stations with several schemes.
     */
    @Override
    public ChargeDeviceProps getChargeDevicePropsByChargedeviceNo(String orgNo,
                                                                  String chargedeviceNo) {
        if (StringUtils.isNotBlank(orgNo) && StringUtils.isNotBlank(chargedeviceNo)) {
            StringBuilder sqlBuilder = this.builderChargeDevicePropsPreSQL();
            List<Object> params = new ArrayList<>();

            // orgNo is the device's subburo, as ChargeDeviceProps.getOrgNo gives it.
            sqlBuilder.append(" WHERE eac.subburo = ? AND eac.chargedeviceNo = ? LIMIT 1 ");
            params.add(orgNo);
            params.add(chargedeviceNo);
            ChargeDeviceProps cdp;
            try {
                cdp = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), cdpRowMapper);
            } catch (EmptyResultDataAccessException _erdae) {
                cdp = null;
            }
            return cdp;
        } else {
            return null;
        }
    }

    /**
     * Returns every plug of the device, or an empty list when none match. A blank deviceId returns
     * null rather than an empty list, so callers that iterate the result must pass a non-blank
     * deviceId.
     */
    @Override
    public List<ChargePlugProps> getChargePlugPropsList(String deviceId) {

        if (StringUtils.isNotBlank(deviceId)) {
            StringBuilder sqlBuilder = this.builderChargePlugPropsPreSQL();
            List<Object> params = new ArrayList<>();

            sqlBuilder.append(" WHERE ecd.deviceId = ? ");
            params.add(deviceId);

            return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), cppRowMapper);
        } else {
            return null;
        }
    }

    /**
     * Fetches one plug by deviceId and plug serial number. plugId is the decimal plugSn, so "2"
     * matches plugSn 2. A blank argument returns null without a query.
     */
    @Override
    public ChargePlugProps getChargePlugProps(String deviceId, String plugId) {
        if (StringUtils.isNotBlank(deviceId) && StringUtils.isNotBlank(plugId)) {
            StringBuilder sqlBuilder = this.builderChargePlugPropsPreSQL();
            List<Object> params = new ArrayList<>();

            sqlBuilder.append(" WHERE ecd.deviceId = ? AND ecp.plugSn = ? ");
            params.add(deviceId);
            // A non-numeric plugId is logged and replaced by 0. The query then looks for plugSn 0
            // and returns null if no such plug exists.
            try {
                params.add(Integer.parseInt(plugId));
            } catch (NumberFormatException _nfe) {
                logger.error(_nfe.getMessage(), _nfe.fillInStackTrace());
                params.add(0);
            }

            ChargePlugProps cpp;
            try {
                // There is no LIMIT here, so two rows for the same deviceId and plugSn would make
                // queryForObject throw instead of returning null.
                cpp = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), cppRowMapper);
            } catch (EmptyResultDataAccessException _erdae) {
                cpp = null;
            }
            return cpp;
        } else {
            return null;
        }
    }

    @Override
    public ChargePlugProps getChargePlugPropsByChargedeviceNo(String orgNo,
                                                              String chargedeviceNo,
                                                              Integer plugSn) {
        return null;
    }

    /**
     * Records a device report. It first upserts the device's ops row with status, then, when
     * plugStatus is given, upserts one plug ops row per array element.
     */
    @Override
    public void updateOpStatus(final String deviceId, final String status, final String[] plugStatus) {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> updateOpStatus >>>>>> ");
            logger.debug(" deviceId   : " + deviceId);
            logger.debug(" status     : " + status);
            logger.debug(" plugStatus : " + ArrayUtils.toString(plugStatus));
        }

        // Status '1' also stamps the communication times. IFNULL keeps an existing firstCommTime,
        // so only the first such report sets it, while latestCommTime is refreshed on every '1'
        // report. Other statuses change opStatus only and leave both times as they were.
        if (StringUtils.equals("1", status)) {
            String sql = "INSERT INTO ebike.ebike_chargedevice_ops(chargedeviceId, opStatus, firstCommTime, latestCommTime) " +
                         "SELECT ecd.id, ?, IFNULL(eco.firstCommTime, ?), ? " +
                         "FROM cisp_dev.dev_ebikechargedevice ecd " +
                         "  LEFT JOIN ebike.ebike_chargedevice_ops eco ON eco.chargedeviceId = ecd.id " +
                         " WHERE ecd.deviceId = ? " +
                         "ON DUPLICATE KEY UPDATE opStatus = VALUES(opStatus), firstCommTime = VALUES(firstCommTime), latestCommTime = VALUES(latestCommTime) ";

            // Parameters follow the placeholders: status, the firstCommTime fallback,
            // latestCommTime, deviceId. The two Date objects are created separately and can differ
            // by a few milliseconds.
            ebikeJdbcTemplate.update(sql, status, new Date(), new Date(), deviceId);
        } else {
            // If no dev_ebikechargedevice row has this deviceId, the SELECT yields nothing and
            // neither branch writes a row.
            String sql = "INSERT INTO ebike.ebike_chargedevice_ops(chargedeviceId, opStatus) " +
                         "SELECT ecd.id, ? " +
                         "FROM cisp_dev.dev_ebikechargedevice ecd " +
                         "  LEFT JOIN ebike.ebike_chargedevice_ops eco ON eco.chargedeviceId = ecd.id " +
                         " WHERE ecd.deviceId = ? " +
                         "ON DUPLICATE KEY UPDATE opStatus = VALUES(opStatus) ";

            ebikeJdbcTemplate.update(sql, status, deviceId);
        }

        if (plugStatus != null && plugStatus.length > 0) {
            // One timestamp d is shared by the whole batch, so every plug in a report gets the
            // same opStatusTime.
            final Date d = new Date();
            String sql = "INSERT INTO ebike.ebike_chargeplug_ops(chargeplugId, opStatus, opStatusTime) " +
                         "SELECT ecp.id, ?, ? " +
                         "FROM cisp_dev.dev_ebikechargeplug ecp " +
                         " INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId " +
                         "  LEFT JOIN ebike.ebike_chargeplug_ops eco ON eco.chargeplugId = ecp.id " +
                         " WHERE ecd.deviceId = ? AND ecp.plugSn = ? " +
                         "ON DUPLICATE KEY UPDATE opStatus = VALUES(opStatus), opStatusTime = VALUES(opStatusTime) ";
            ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    return plugStatus.length;
                }

                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    ps.setString(1, plugStatus[i]);
                    ps.setTimestamp(2, new Timestamp(d.getTime()));
                    ps.setString(3, deviceId);
                    // Array position maps to plug serial number: plugStatus[0] updates plugSn 1
                    // and plugStatus[2] updates plugSn 3, so the array must be ordered by plug.
                    ps.setInt(4, i + 1);
                }
            });
        }
    }

    /**
     * Upserts a single plug's ops row with status and the current time. The plug is found by
     * deviceId and by the numeric plugSn given in plugId.
     */
    @Override
    public void updatePlugStatus(String deviceId, String plugId, String status) {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> updatePlugStatus >>>>>> ");
            logger.debug(" deviceId : " + deviceId);
            logger.debug(" plugId   : " + plugId);
            logger.debug(" status   : " + status);
        }

        String sql = "INSERT INTO ebike.ebike_chargeplug_ops(chargeplugId, opStatus, opStatusTime) " +
                     "SELECT ecp.id, ?, ? " +
                     "FROM cisp_dev.dev_ebikechargeplug ecp " +
                     " INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId " +
                     "  LEFT JOIN ebike.ebike_chargeplug_ops eco ON eco.chargeplugId = ecp.id " +
                     " WHERE ecd.deviceId = ? AND ecp.plugSn = ? " +
                     "ON DUPLICATE KEY UPDATE opStatus = VALUES(opStatus), opStatusTime = VALUES(opStatusTime) ";
        List<Object> params = new ArrayList<>();
        params.add(status);
        params.add(new Date());
        params.add(deviceId);
        // As in getChargePlugProps, a non-numeric plugId becomes plugSn 0. If no plug has that
        // number, the INSERT ... SELECT writes nothing.
        try {
            params.add(Integer.parseInt(plugId));
        } catch (NumberFormatException _nfe) {
            logger.error(_nfe.getMessage(), _nfe.fillInStackTrace());
            params.add(0);
        }

        ebikeJdbcTemplate.update(sql, params.toArray());
    }

    /**
     * Changes a device's asset status. A blank deviceId or status skips the update entirely.
     */
    @Override
    public void updateDeviceAssetStatus(String deviceId, String status) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> updateDeviceAssetStatus >>>>>> ");
            logger.debug(" deviceId : " + deviceId);
            logger.debug(" status   : " + status);
        }

        if (StringUtils.isNotBlank(deviceId) && StringUtils.isNotBlank(status)) {
            StringBuilder sqlBuilder = new StringBuilder();
            List<Object> params = new ArrayList<>();
            sqlBuilder.append("UPDATE ebike.ebike_assets_chargedevice eac ");
            sqlBuilder.append("   SET eac.`status` = ? ");
            params.add(status);
            // Moving to STATUS_RUNNING also stamps runTime with the current time. Its parameter is
            // added before deviceId because its placeholder comes first in the SQL.
            if (StringUtils.equals(AssetStatus.STATUS_RUNNING, status)) {
                sqlBuilder.append("     , eac.runTime = ? ");
                params.add(new Date());

                // 重新运行后一定要清空拆除时间
                sqlBuilder.append("     , eac.dismantleTime = NULL ");
            }
            sqlBuilder.append(" WHERE eac.deviceId = ? ");
            params.add(deviceId);
            // The running transition applies only to a device whose current status is '02'; from
            // any other status the UPDATE matches no row. All other target statuses are set with
            // no check on the current status.
            if (StringUtils.equals(AssetStatus.STATUS_RUNNING, status)) {
                sqlBuilder.append("   AND eac.`status` = '02' ");
            }

            ebikeJdbcTemplate.update(sqlBuilder.toString(), params.toArray());
        }
    }

    /**
     * 根据设备 ID、用户 ID 获取计费方案信息
     * 优先级：用户与场站间的计费方案 -> 场站默认的计费方案
     *
     * @param deviceId - 设备 ID
     * @param chargeUserId - 用户 ID
     * @param cardId - 卡 ID
     */
    @Override
    public BillingInfo getBillingInfoByDeviceId(String deviceId, String chargeUserId, String cardId) {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>>> start getBillingInfoByDeviceId >>>>>>> ");
            logger.debug(" deviceId     : " + deviceId);
            logger.debug(" chargeUserId : " + chargeUserId);
            logger.debug(" cardId       : " + cardId);
        }

        // First query: a scheme assigned to this user at the device's station. The user is matched
        // by mobile number through the scheme's user list, and only links with csbsType '01' and
        // csbsStatus '00', '02' or '03' count.
        StringBuilder sqlBuilder1 = new StringBuilder();
        List<Object> params1 = new ArrayList<>();
        sqlBuilder1.append("SELECT acd.subburo, ecd.chargestationId, '01' AS csbsType, bs.schemeId, bs.schemeType, bs.unitPrice1, bs.unitPrice2, bs.unitPrice3, bs.unitPrice4, bs.unitPrice5, bs.stepCount, bs.stepPower1, bs.stepPower2, bs.stepPower3, bs.stepPower4, bs.minCharge, bs.isReturn, bs.closingPeriod, bs.maxChargeTime ");
        sqlBuilder1.append("  FROM ebike.ebike_billingscheme bs ");
        sqlBuilder1.append(" INNER JOIN ebike.ebike_csbs_info cbi ON cbi.schemeId = bs.schemeId ");
        sqlBuilder1.append(" INNER JOIN ebike.ebike_csbs_info_userlist cbiul ON cbiul.csbsUsersListId = cbi.csbsUsersListId ");
        sqlBuilder1.append(" INNER JOIN ebike.ebike_chargeuser cu ON cu.chargeUserMobile = cbiul.csbsUserMobile ");
        sqlBuilder1.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.chargestationId = cbi.chargestationId AND cbi.csbsType = '01' AND cbi.csbsStatus IN ('00', '02', '03') ");
        sqlBuilder1.append(" INNER JOIN ebike.ebike_assets_chargedevice acd ON acd.chargedeviceId = ecd.id ");
        sqlBuilder1.append(" WHERE acd.deviceId = ? AND cu.chargeUserId = ? ");
        sqlBuilder1.append(" LIMIT 1 ");

        params1.add(deviceId);
        params1.add(chargeUserId);
        BillingInfo bi;
        try {
            bi = ebikeJdbcTemplate.queryForObject(sqlBuilder1.toString(), params1.toArray(), biRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
            bi = null;
        }

        // Fallback, run only when the user query found no row: the station's default scheme from
        // ebike_cs_bs_rela with disabled = 'F'. Null is returned if neither query matches. With
        // several matches, LIMIT 1 without ORDER BY returns whichever row the database yields
        // first.
        if (bi == null) {
            StringBuilder sqlBuilder2 = new StringBuilder();
            List<Object> params2 = new ArrayList<>();
            sqlBuilder2.append("SELECT acd.subburo, ecd.chargestationId, '00' AS csbsType, bs.schemeId, bs.schemeType, bs.unitPrice1, bs.unitPrice2, bs.unitPrice3, bs.unitPrice4, bs.unitPrice5, bs.stepCount, bs.stepPower1, bs.stepPower2, bs.stepPower3, bs.stepPower4, bs.minCharge, bs.isReturn, bs.closingPeriod, bs.maxChargeTime ");
            sqlBuilder2.append("  FROM ebike.ebike_billingscheme bs ");
            sqlBuilder2.append(" INNER JOIN ebike.ebike_cs_bs_rela cbr ON cbr.schemeId = bs.schemeId ");
            sqlBuilder2.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.chargestationId = cbr.chargestationId ");
            sqlBuilder2.append(" INNER JOIN ebike.ebike_assets_chargedevice acd ON acd.chargedeviceId = ecd.id ");
            sqlBuilder2.append(" WHERE acd.deviceId = ? AND cbr.disabled = 'F' ");
            sqlBuilder2.append(" LIMIT 1 ");

            params2.add(deviceId);

            try {
                bi = ebikeJdbcTemplate.queryForObject(sqlBuilder2.toString(), params2.toArray(), biRowMapper);
            } catch (EmptyResultDataAccessException erdae) {
                bi = null;
            }
        }

        return bi;
    }

    /**
     * 根据设备 ID、卡 ID 获取记录数
     *
     * @param deviceId - 设备 ID
     * @param cardId - 卡 ID
     */
    @Override
    public int getCountByDeviceIdAndCardId(String deviceId, String cardId) {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>>> start getCountByDeviceIdAndCardId >>>>>>> ");
            logger.debug(" deviceId     : " + deviceId);
            logger.debug(" cardId       : " + cardId);
        }

        int count = 0;
        // Ties the card, through its purchase_apply_id, to the stations listed for that
        // application, and from there to the device's asset record.
        StringBuilder sqlBuilder1 = new StringBuilder();
        List<Object> params1 = new ArrayList<>();
        sqlBuilder1.append("SELECT COUNT(*) AS CNT ");
        sqlBuilder1.append("  FROM ebike.card_info ci ");
        sqlBuilder1.append(" INNER JOIN ebike.card_custom_purchase_apply_relacs ccpar ON ccpar.purchase_apply_id = ci.purchase_apply_id ");
        sqlBuilder1.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.chargestationId = ccpar.chargestation_id ");
        sqlBuilder1.append(" INNER JOIN ebike.ebike_assets_chargedevice acd ON acd.chargedeviceId = ecd.id ");
        sqlBuilder1.append(" WHERE ci.card_id = ? AND acd.deviceId = ? ");

        params1.add(cardId);
        params1.add(deviceId);

        // COUNT(*) always returns one row, so an unlinked card gives 0 from the query itself; the
        // catch also yields 0.
        try {
            count = ebikeJdbcTemplate.queryForObject(sqlBuilder1.toString(), params1.toArray(), Integer.class);
        } catch (EmptyResultDataAccessException erdae) {
            count = 0;
        }

        return count;
    }

    /**
     * Chooses the station's own rate from ebike_cssr_config, then the rate of the organisation
     * matched by the station's subburo, then 0.0. A device with no matching station row also gets
     * 0 through the catch.
     */
    @Override
    public Double getServiceRateByDeviceId(String deviceId) {
        if (logger.isDebugEnabled()) {
            logger.debug("deviceId  : " + deviceId);
        }

        String sql = "SELECT IFNULL(ecc.serviceRate, IFNULL(oo.serviceRate, 0.0)) AS serviceRate " +
                     "  FROM cisp_dev.dev_ebikechargestation ecs " +
                     " INNER JOIN cisp_dev.dev_powersystemresource pss ON pss.id = ecs.id AND pss.className = 'EBikeChargeStation' " +
                     "  LEFT JOIN ebike.ebike_orgopr oo ON oo.subburo = pss.subburo " +
                     "  LEFT JOIN ebike.ebike_cssr_config ecc ON ecc.chargestationId = ecs.id " +
                     " INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.chargestationId = ecs.id " +
                     " WHERE ecd.deviceId = ? " +
                     " LIMIT 1 ";
        Double serviceRate;
        try {
            serviceRate = ebikeJdbcTemplate.queryForObject(sql, new Object[] {deviceId}, Double.class);
        } catch (EmptyResultDataAccessException erdae) {
            serviceRate = 0D;
        }

        return serviceRate;
    }

    /**
     * Returns the cost scheme linked to the device's station, or null when there is none. The
     * powersystemresource join requires the device itself to be registered with className
     * EBikeChargeDevice.
     */
    @Override
    public CostInfo getCostInfoByDeviceId(String deviceId) {

        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();

        sqlBuilder.append("SELECT ecs.subburo, ecs.costSchemeId, ecs.costSchemeNo, ecs.costSchemeName, ecs.costUnitPrice ");
        sqlBuilder.append("  FROM ebike.ebike_costscheme ecs ");
        sqlBuilder.append(" INNER JOIN ebike.ebike_cs_cs_rela ccr ON ccr.costSchemeId = ecs.costSchemeId ");
        sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.chargestationId = ccr.chargestationId ");
        sqlBuilder.append(" INNER JOIN cisp_dev.dev_powersystemresource pss ON pss.`id` = ecd.`id` AND pss.className = 'EBikeChargeDevice' ");
        sqlBuilder.append(" WHERE ecd.deviceId = ? ");
        params.add(deviceId);
        // LIMIT 1 follows the WHERE without ordering, so a station with several cost schemes
        // yields one of them arbitrarily.
        sqlBuilder.append(" LIMIT 1 ");

        CostInfo ci;
        try {
            ci = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), ciRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
            ci = null;
        }
        return ci;
    }
}
