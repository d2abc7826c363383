/*
 * Stores and reads rows of ebike.ebike_chargerecord_incomedetail, where each row is identified by
 * chargeRecordId together with distSn. Inserts write the distribution columns and leave the
 * csrefund columns out of the statement. Updates rewrite nine status and refund columns of rows
 * matched on that key, either as one JDBC batch or as a single statement. Every read goes through
 * the shared row mapper, so a fetched object can be changed and handed back to an update method.
 * All statements run on the JdbcTemplate passed to the constructor.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordIncomeDetailDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecordIncomeDetailInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 充电记录分账分润信息表【ebike_chargerecord_incomedetail】DaoImpl
 *
 */
public class ChargeRecordIncomeDetailDaoImpl implements ChargeRecordIncomeDetailDao {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void createChargeRecordIncomeDetailInfoList(List<ChargeRecordIncomeDetailInfo> cridInfoList) {
        // The debug check keeps the list from being serialized to JSON when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>>>>>> start createChargeRecordIncomeDetailInfoList >>>>>>>>>> ");
            logger.debug(" cridInfoList : " + JsonConvertUtils.convertToString(cridInfoList));
        }

        // A null or empty list returns without touching the database.
        if (cridInfoList != null && cridInfoList.size() > 0) {
            // The csrefund columns are not in the column list, so new rows get whatever default
            // the table defines for them.
            String sql = "INSERT INTO ebike.ebike_chargerecord_incomedetail(chargeRecordId, distSn, distUserType, distUserId, distRatio, distMoney, distTime, distDesc, distFlag, distTradeOrderId, distSuccessTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            // Spring calls setValues once for each index from 0 to getBatchSize() - 1 and sends
            // the rows as one batch; the per-row counts it returns are discarded.
            ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    return cridInfoList.size();
                }

                @Override
                public void setValues(PreparedStatement ps, int index) throws SQLException {
                    ps.setString(1, cridInfoList.get(index).getChargeRecordId());
                    ps.setInt(2, cridInfoList.get(index).getDistSn());
                    ps.setString(3, cridInfoList.get(index).getDistUserType());
                    ps.setString(4, cridInfoList.get(index).getDistUserId());
                    ps.setDouble(5, cridInfoList.get(index).getDistRatio());
                    ps.setDouble(6, cridInfoList.get(index).getDistMoney());
                    // A null distTime is written as SQL NULL; otherwise the Timestamp is built
                    // from the Date's epoch milliseconds.
                    ps.setTimestamp(7, cridInfoList.get(index).getDistTime() != null ? new java.sql.Timestamp(cridInfoList.get(index).getDistTime().getTime()) : null);
                    ps.setString(8, cridInfoList.get(index).getDistDesc());
                    ps.setString(9, cridInfoList.get(index).getDistFlag());
                    ps.setString(10, cridInfoList.get(index).getDistTradeOrderId());
                    ps.setTimestamp(11, cridInfoList.get(index).getDistSuccessTime() != null ? new java.sql.Timestamp(cridInfoList.get(index).getDistSuccessTime().getTime()) : null);
                }
            });
        }
    }

    @Override
    public void updateChargeRecordIncomeDetailInfoList(List<ChargeRecordIncomeDetailInfo> cridInfoList) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>>>>>> start updateChargeRecordIncomeDetailInfoList >>>>>>>>>> ");
            logger.debug(" cridInfoList : " + JsonConvertUtils.convertToString(cridInfoList));
        }

        if (cridInfoList != null && cridInfoList.size() > 0) {
            // All nine SET columns are overwritten on every call, so a null field clears its
            // column. Callers should pass the full current state, for example an object read with
            // getChargeRecordIncomeDetailInfo and then modified.
            String sql = "UPDATE ebike.ebike_chargerecord_incomedetail SET distDesc = ?, distFlag = ?, distTradeOrderId = ?, distSuccessTime = ?, csrefundResult = ?, csrefundMoney = ?, csrefundTime = ?, csrefundTradeOrderId = ?, csrefundSuccessTime = ? WHERE chargeRecordId = ? AND distSn = ? ";
            ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    return cridInfoList.size();
                }

                @Override
                public void setValues(PreparedStatement ps, int index) throws SQLException {
                    ps.setString(1, cridInfoList.get(index).getDistDesc());
                    ps.setString(2, cridInfoList.get(index).getDistFlag());
                    ps.setString(3, cridInfoList.get(index).getDistTradeOrderId());
                    ps.setTimestamp(4, cridInfoList.get(index).getDistSuccessTime() != null ? new java.sql.Timestamp(cridInfoList.get(index).getDistSuccessTime().getTime()) : null);
                    ps.setString(5, cridInfoList.get(index).getCsrefundResult());
                    // csrefundMoney is compared with null, so it is a boxed value; a null amount
                    // is bound through setObject instead of setDouble.
                    if (cridInfoList.get(index).getCsrefundMoney() != null) {
                        ps.setDouble(6, cridInfoList.get(index).getCsrefundMoney());
                    } else {
                        ps.setObject(6, null);
                    }
                    ps.setTimestamp(7, cridInfoList.get(index).getCsrefundTime() != null ? new java.sql.Timestamp(cridInfoList.get(index).getCsrefundTime().getTime()) : null);
                    ps.setString(8, cridInfoList.get(index).getCsrefundTradeOrderId());
                    ps.setTimestamp(9, cridInfoList.get(index).getCsrefundSuccessTime() != null ? new java.sql.Timestamp(cridInfoList.get(index).getCsrefundSuccessTime().getTime()) : null);

                    //以上为更新项,之后为条件项
                    ps.setString(10, cridInfoList.get(index).getChargeRecordId());
                    // Parameters 10 and 11 match the WHERE clause; their order must follow the
                    // placeholders in the SQL.
                    ps.setInt(11, cridInfoList.get(index).getDistSn());
                }
            });
        }
    }

    @Override
    public void updateChargeRecordIncomeDetailInfo(ChargeRecordIncomeDetailInfo cridInfo) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>>>>>> start updateChargeRecordIncomeDetailInfo >>>>>>>>>> ");
            logger.debug(" cridInfoList : " + JsonConvertUtils.convertToString(cridInfo));
        }

        // A null argument is ignored without error.
        if (cridInfo != null) {
            String sqlUpdate = "UPDATE ebike.ebike_chargerecord_incomedetail SET distDesc = ?, distFlag = ?, distTradeOrderId = ?, distSuccessTime = ?, csrefundResult = ?, csrefundMoney = ?, csrefundTime = ?, csrefundTradeOrderId = ?, csrefundSuccessTime = ? WHERE chargeRecordId = ? AND distSn = ? ";
            // List order must follow the placeholders: nine SET values first, then chargeRecordId
            // and distSn for the WHERE clause. For example, moving distSn ahead of chargeRecordId
            // would compare each column against the wrong value.
            List<Object> paramsUpdate = new ArrayList<>();
            paramsUpdate.add(cridInfo.getDistDesc());
            paramsUpdate.add(cridInfo.getDistFlag());
            paramsUpdate.add(cridInfo.getDistTradeOrderId());
            paramsUpdate.add(cridInfo.getDistSuccessTime());
            paramsUpdate.add(cridInfo.getCsrefundResult());
            paramsUpdate.add(cridInfo.getCsrefundMoney());
            paramsUpdate.add(cridInfo.getCsrefundTime());
            paramsUpdate.add(cridInfo.getCsrefundTradeOrderId());
            paramsUpdate.add(cridInfo.getCsrefundSuccessTime());
            paramsUpdate.add(cridInfo.getChargeRecordId());
            paramsUpdate.add(cridInfo.getDistSn());
            // JdbcTemplate works out the SQL type of each argument from its Java object, so null
            // fields are written as NULL.
            ebikeJdbcTemplate.update(sqlUpdate, paramsUpdate.toArray());
        }
    }

    @Override
    public List<ChargeRecordIncomeDetailInfo> getChargeRecordIncomeDetailInfoList(String chargeRecordId) {
        // An unknown chargeRecordId gives an empty list; rows come back in ascending distSn order.
        String sql = "SELECT * FROM ebike.ebike_chargerecord_incomedetail WHERE chargeRecordId = ? ORDER BY distSn ";
        return ebikeJdbcTemplate.query(sql, new Object[]{chargeRecordId}, cridInfoRowMapper);
    }

    @Override
    public ChargeRecordIncomeDetailInfo getChargeRecordIncomeDetailInfo(String chargeRecordId, Integer distSn) {
        ChargeRecordIncomeDetailInfo cridInfo;

        String sql = "SELECT * FROM ebike.ebike_chargerecord_incomedetail WHERE chargeRecordId = ? AND distSn = ? ";
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, and that
            // case becomes a null return. Other data access exceptions, such as a result with more
            // than one row, are not caught here.
            cridInfo = ebikeJdbcTemplate.queryForObject(sql, new Object[]{chargeRecordId, distSn}, cridInfoRowMapper);
        } catch (EmptyResultDataAccessException e) {
            cridInfo = null;
        }

        return cridInfo;
    }

    @Override
    public ChargeRecordIncomeDetailInfo getChargeRecordIncomeDetailInfoByTradeOrderId(String distTradeOrderId) {
        ChargeRecordIncomeDetailInfo cridInfo;

        // LIMIT 1 keeps queryForObject from failing when several rows share a trade order id. With
        // no ORDER BY, the database picks which of those rows is returned.
        String sql = "SELECT * FROM ebike.ebike_chargerecord_incomedetail WHERE distTradeOrderId = ? LIMIT 1 ";
        try {
            cridInfo = ebikeJdbcTemplate.queryForObject(sql, new Object[]{distTradeOrderId}, cridInfoRowMapper);
        } catch (EmptyResultDataAccessException e) {
            cridInfo = null;
        }

        return cridInfo;
    }

    /*** private instance declare and constructor ******/
    private final JdbcTemplate ebikeJdbcTemplate;

    /**
     * The template passed in here is used by every query and update in this class.
     */
    public ChargeRecordIncomeDetailDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
        this.ebikeJdbcTemplate = ebikeJdbcTemplate;
    }

    /*** rowMapper declare ******/
    private final RowMapper<ChargeRecordIncomeDetailInfo> cridInfoRowMapper = (rs, rowNum) -> {
        // getInt and getDouble return 0 for a NULL column, so numeric fields other than
        // csrefundMoney are never null after mapping.
        ChargeRecordIncomeDetailInfo cridInfo = new ChargeRecordIncomeDetailInfo();
        cridInfo.setChargeRecordId(rs.getString("chargeRecordId"));
        cridInfo.setDistSn(rs.getInt("distSn"));
        cridInfo.setDistUserType(rs.getString("distUserType"));
        cridInfo.setDistUserId(rs.getString("distUserId"));
        cridInfo.setDistRatio(rs.getDouble("distRatio"));
        cridInfo.setDistMoney(rs.getDouble("distMoney"));
        // getTimestamp returns null for a NULL column, so absent times stay null on the entity.
        cridInfo.setDistTime(rs.getTimestamp("distTime"));
        cridInfo.setDistDesc(rs.getString("distDesc"));
        cridInfo.setDistFlag(rs.getString("distFlag"));
        cridInfo.setDistTradeOrderId(rs.getString("distTradeOrderId"));
        cridInfo.setDistSuccessTime(rs.getTimestamp("distSuccessTime"));
        cridInfo.setCsrefundResult(rs.getString("csrefundResult"));
        // A NULL refund amount stays null, so passing this object back to an update keeps NULL.
        cridInfo.setCsrefundMoney(rs.getObject("csrefundMoney", Double.class));
        cridInfo.setCsrefundTime(rs.getTimestamp("csrefundTime"));
        cridInfo.setCsrefundTradeOrderId(rs.getString("csrefundTradeOrderId"));
        cridInfo.setCsrefundSuccessTime(rs.getTimestamp("csrefundSuccessTime"));
        return cridInfo;
    };
}
