/*
 * Loads the distribution schemes of one charge station from ebike.ebike_cssh_distscheme. Only
 * status codes '00', '02' and '03' are returned, ordered by effTime. Each row is mapped to a
 * CsshDistSchemeInfo holding its ids, organisation numbers, status and the income and cost ratios.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.CsshDistschemeDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CsshDistSchemeInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 充电站分账方案表【ebike_cssh_distscheme】Dao
 *
 */
public class CsshDistschemeDaoImpl implements CsshDistschemeDao {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public List<CsshDistSchemeInfo> getCsshDistSchemeInfoList(Long chargestationId) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>>>>>> start getCsshDistSchemeInfoList >>>>>>>>>> ");
            logger.debug(" chargestationId : " + chargestationId);
        }

        // Rows with any other status are left out. effTime is used only for sorting and is not
        // copied onto the result. A station with no matching rows gives an empty list.
        String sql = "SELECT * FROM ebike.ebike_cssh_distscheme WHERE chargestationId = ? AND csshdsStatus IN ('00', '02', '03') ORDER BY effTime ";
        return ebikeJdbcTemplate.query(sql, new Object[]{chargestationId}, cdsInfoRowMapper);
    }

    /********* private instance declare and constants declare **********/
    private final JdbcTemplate ebikeJdbcTemplate;
    private final RowMapper<CsshDistSchemeInfo> cdsInfoRowMapper = (rs, rowNum) -> {
        CsshDistSchemeInfo cdsInfo = new CsshDistSchemeInfo();
        cdsInfo.setCsshDistSchemeId(rs.getString("csshDistSchemeId"));
        // getLong and getDouble return 0 for a NULL column, so a missing id or ratio reads back as
        // 0 rather than null.
        cdsInfo.setChargestationId(rs.getLong("chargestationId"));
        cdsInfo.setOrgoprOrgNo(rs.getString("orgoprOrgNo"));
        cdsInfo.setStakeholderOrgNo(rs.getString("stakeholderOrgNo"));
        cdsInfo.setCsshdsStatus(rs.getString("csshdsStatus"));
        cdsInfo.setIncomeRatio(rs.getDouble("incomeRatio"));
        cdsInfo.setCostRatio(rs.getDouble("costRatio"));
        return cdsInfo;
    };

    public CsshDistschemeDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
        this.ebikeJdbcTemplate = ebikeJdbcTemplate;
    }
}
