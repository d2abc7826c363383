-- Schema of ebikesrv: the tables and columns used by the DAO SQL in
-- cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl.
-- Re-runnable: every statement is IF NOT EXISTS.

CREATE DATABASE IF NOT EXISTS ebike CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS cisp_dev CHARACTER SET utf8mb4;

-- ---------------------------------------------------------------------------
-- cisp_dev
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS cisp_dev.dev_powersystemresource (
    id         BIGINT       NOT NULL,
    className  VARCHAR(64),
    name       VARCHAR(255),
    buro       VARCHAR(32),
    subburo    VARCHAR(32),
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cisp_dev.dev_ebikechargestation (
    id           BIGINT       NOT NULL,
    stationNo    VARCHAR(64),
    stationAddr  VARCHAR(255),
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cisp_dev.dev_ebikechargedevice (
    id               BIGINT       NOT NULL,
    deviceId         VARCHAR(64),
    chargedeviceNo   VARCHAR(64),
    chargestationId  BIGINT,
    deviceParams     TEXT,
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cisp_dev.dev_ebikechargeplug (
    id              BIGINT       NOT NULL,
    chargedeviceId  BIGINT,
    chargeplugNo    VARCHAR(64),
    plugId          VARCHAR(64),
    plugSn          INT,
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------
-- ebike: devices, operation status
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS ebike.ebike_assets_chargedevice (
    chargedeviceId      BIGINT       NOT NULL,
    buro                VARCHAR(32),
    subburo             VARCHAR(32),
    chargedeviceNo      VARCHAR(64),
    deviceId            VARCHAR(64),
    protocolType        VARCHAR(32),
    protocolVersion     VARCHAR(32),
    plugCount           INT,
    factory             VARCHAR(128),
    modelNo             VARCHAR(64),
    `status`            VARCHAR(32),
    importTime          DATETIME,
    installTime         DATETIME,
    runTime             DATETIME,
    dismantleTime       DATETIME,
    mqttBrokerHostIp    VARCHAR(64),
    mqttBrokerHostPort  VARCHAR(16),
    serverSubTopic      VARCHAR(255),
    PRIMARY KEY (chargedeviceId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_chargedevice_ops (
    chargedeviceId  BIGINT       NOT NULL,
    opStatus        VARCHAR(32),
    firstCommTime   DATETIME,
    latestCommTime  DATETIME,
    PRIMARY KEY (chargedeviceId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_chargeplug_ops (
    chargeplugId  BIGINT       NOT NULL,
    opStatus      VARCHAR(32),
    opStatusTime  DATETIME,
    PRIMARY KEY (chargeplugId)
) DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------
-- ebike: billing, cost, service rate
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS ebike.ebike_billingscheme (
    schemeId       VARCHAR(64)  NOT NULL,
    schemeType     VARCHAR(32),
    unitPrice1     DOUBLE,
    unitPrice2     DOUBLE,
    unitPrice3     DOUBLE,
    unitPrice4     DOUBLE,
    unitPrice5     DOUBLE,
    stepCount      INT,
    stepPower1     INT,
    stepPower2     INT,
    stepPower3     INT,
    stepPower4     INT,
    minCharge      DOUBLE,
    isReturn       VARCHAR(32),
    closingPeriod  INT,
    maxChargeTime  INT,
    updateTime     DATETIME,
    PRIMARY KEY (schemeId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_cs_bs_rela (
    chargestationId  BIGINT,
    schemeId         VARCHAR(64),
    effTime          DATETIME,
    disabled         VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_csbs_info (
    chargestationId  BIGINT,
    schemeId         VARCHAR(64),
    csbsUsersListId  VARCHAR(64),
    csbsType         VARCHAR(32),
    csbsStatus       VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_csbs_info_userlist (
    csbsUsersListId  VARCHAR(64),
    csbsUserMobile   VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_chargeuser (
    chargeUserId      VARCHAR(64)  NOT NULL,
    chargeUserNo      VARCHAR(64),
    chargeUserType    VARCHAR(32),
    chargeUserMobile  VARCHAR(32),
    merchantNo        VARCHAR(64),
    PRIMARY KEY (chargeUserId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.card_info (
    card_id            VARCHAR(64)  NOT NULL,
    purchase_apply_id  VARCHAR(64),
    card_status        VARCHAR(32),
    card_type          INT,
    org_no             VARCHAR(32),
    charge_user_id     VARCHAR(64),
    PRIMARY KEY (card_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.card_custom_purchase_apply_relacs (
    purchase_apply_id  VARCHAR(64),
    chargestation_id   BIGINT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_orgopr (
    subburo      VARCHAR(32)  NOT NULL,
    serviceRate  DOUBLE,
    PRIMARY KEY (subburo)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_cssr_config (
    chargestationId  BIGINT       NOT NULL,
    serviceRate      DOUBLE,
    PRIMARY KEY (chargestationId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_costscheme (
    costSchemeId    VARCHAR(64)  NOT NULL,
    subburo         VARCHAR(32),
    costSchemeNo    VARCHAR(64),
    costSchemeName  VARCHAR(128),
    costUnitPrice   DOUBLE,
    PRIMARY KEY (costSchemeId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_cs_cs_rela (
    chargestationId  BIGINT,
    costSchemeId     VARCHAR(64)
) DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------
-- ebike: charge records
-- ---------------------------------------------------------------------------

-- Live records. Read back by getChargeRecordMap (SELECT ecr.*) whose Map values
-- are cast in Java: DOUBLE -> Double, INT -> Integer, DATETIME -> Date,
-- VARCHAR/TEXT -> String, BIGINT -> Long.
CREATE TABLE IF NOT EXISTS ebike.ebike_chargerecord (
    chargeRecordId           VARCHAR(64)  NOT NULL,
    chargeplugId             BIGINT,
    chargedeviceId           BIGINT,
    chargestationId          BIGINT,
    chargeUserId             VARCHAR(64),
    chargeTime               DATETIME,
    chargePayMode            VARCHAR(32),
    chargeMoney              DOUBLE,
    coinMoney                DOUBLE,
    card_id                  VARCHAR(64),
    chargeTradeOrderId       VARCHAR(64),
    enterUserType            VARCHAR(32),
    enterUserId              VARCHAR(64),
    sharingReceivers         TEXT,
    sharingMoneyFreezeCycle  INT,
    serviceRate              DOUBLE,
    schemeId                 VARCHAR(64),
    schemeType               VARCHAR(32),
    unitPrice1               DOUBLE,
    unitPrice2               DOUBLE,
    unitPrice3               DOUBLE,
    unitPrice4               DOUBLE,
    unitPrice5               DOUBLE,
    stepCount                INT,
    stepPower1               INT,
    stepPower2               INT,
    stepPower3               INT,
    stepPower4               INT,
    minCharge                DOUBLE,
    isReturn                 VARCHAR(32),
    closingPeriod            INT,
    costSchemeId             VARCHAR(64),
    costUnitPrice            DOUBLE,
    chargeOpenFlag           INT,
    chargeOpenTime           DATETIME,
    reopeningFlag            VARCHAR(32)  DEFAULT 'N',
    reopens                  INT          DEFAULT 0,
    firstUnitPriceFlag       INT,
    firstChargeAmount        DOUBLE,
    currUnitPriceFlag        INT,
    chargeAmount             DOUBLE,
    usageAmount              DOUBLE,
    surplusAmount            DOUBLE,
    usageElecCons            DOUBLE,
    remainElecCons           DOUBLE,
    remainTime               DOUBLE,
    curPower                 DOUBLE,
    maxPower                 DOUBLE,
    maxPowerTime             DATETIME,
    minPower                 DOUBLE,
    minPowerTime             DATETIME,
    avgPower                 DOUBLE,
    statPowerCount           INT,
    schemeDetails            TEXT,
    updateTime               DATETIME,
    PRIMARY KEY (chargeRecordId)
) DEFAULT CHARSET = utf8mb4;

-- Finished records. finishChargeRecord copies the live columns (same types)
-- and adds the finish columns; closing/return/service/csrefund columns are
-- set by the later UPDATEs.
CREATE TABLE IF NOT EXISTS ebike.ebike_chargerecord_his (
    chargeRecordId           VARCHAR(64)  NOT NULL,
    chargeplugId             BIGINT,
    chargedeviceId           BIGINT,
    chargestationId          BIGINT,
    chargeUserId             VARCHAR(64),
    chargeTime               DATETIME,
    chargePayMode            VARCHAR(32),
    chargeMoney              DOUBLE,
    coinMoney                DOUBLE,
    card_id                  VARCHAR(64),
    chargeTradeOrderId       VARCHAR(64),
    enterUserType            VARCHAR(32),
    enterUserId              VARCHAR(64),
    sharingReceivers         TEXT,
    sharingMoneyFreezeCycle  INT,
    serviceRate              DOUBLE,
    schemeId                 VARCHAR(64),
    schemeType               VARCHAR(32),
    unitPrice1               DOUBLE,
    unitPrice2               DOUBLE,
    unitPrice3               DOUBLE,
    unitPrice4               DOUBLE,
    unitPrice5               DOUBLE,
    stepCount                INT,
    stepPower1               INT,
    stepPower2               INT,
    stepPower3               INT,
    stepPower4               INT,
    minCharge                DOUBLE,
    isReturn                 VARCHAR(32),
    closingPeriod            INT,
    costSchemeId             VARCHAR(64),
    costUnitPrice            DOUBLE,
    chargeOpenFlag           INT,
    chargeOpenTime           DATETIME,
    reopeningFlag            VARCHAR(32),
    reopens                  INT,
    firstUnitPriceFlag       INT,
    firstChargeAmount        DOUBLE,
    currUnitPriceFlag        INT,
    chargeAmount             DOUBLE,
    usageAmount              DOUBLE,
    surplusAmount            DOUBLE,
    usageElecCons            DOUBLE,
    remainElecCons           DOUBLE,
    remainTime               DOUBLE,
    maxPower                 DOUBLE,
    maxPowerTime             DATETIME,
    minPower                 DOUBLE,
    minPowerTime             DATETIME,
    avgPower                 DOUBLE,
    statPowerCount           INT,
    schemeDetails            TEXT,
    finishReason             VARCHAR(64),
    finishPower              DOUBLE,
    chargeFinishTime         DATETIME,
    closingFlag              VARCHAR(32)  DEFAULT 'N',
    closingMoney             DOUBLE,
    closingTime              DATETIME,
    returnFlag               VARCHAR(32)  DEFAULT 'N',
    returnMoney              DOUBLE,
    totalReturnMoney         DOUBLE,
    returnTime               DATETIME,
    returnDesc               VARCHAR(255),
    returnTradeOrderId       VARCHAR(64),
    returnSuccessTime        DATETIME,
    income                   DOUBLE,
    cost                     DOUBLE,
    profit                   DOUBLE,
    serviceMoney             DOUBLE,
    incomeExService          DOUBLE,
    profitExService          DOUBLE,
    serviceFlag              VARCHAR(32),
    serviceTime              DATETIME,
    serviceDesc              VARCHAR(255),
    serviceTradeOrderId      VARCHAR(64),
    serviceSuccessTime       DATETIME,
    remark                   VARCHAR(255),
    isCsRefund               VARCHAR(32),
    csworkorderId            VARCHAR(64),
    csrefundResult           VARCHAR(32),
    csrefundMoney            DOUBLE,
    csrefundTime             DATETIME,
    csrefundTradeOrderId     VARCHAR(64),
    PRIMARY KEY (chargeRecordId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_chargerecord_incomedetail (
    chargeRecordId        VARCHAR(64)  NOT NULL,
    distSn                INT          NOT NULL,
    distUserType          VARCHAR(32),
    distUserId            VARCHAR(64),
    distRatio             DOUBLE,
    distMoney             DOUBLE,
    distTime              DATETIME,
    distDesc              VARCHAR(255),
    distFlag              VARCHAR(32),
    distTradeOrderId      VARCHAR(64),
    distSuccessTime       DATETIME,
    csrefundResult        VARCHAR(32),
    csrefundMoney         DOUBLE,
    csrefundTime          DATETIME,
    csrefundTradeOrderId  VARCHAR(64),
    csrefundSuccessTime   DATETIME,
    PRIMARY KEY (chargeRecordId, distSn)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_cssh_distscheme (
    csshDistSchemeId  VARCHAR(64)  NOT NULL,
    chargestationId   BIGINT,
    orgoprOrgNo       VARCHAR(32),
    stakeholderOrgNo  VARCHAR(32),
    csshdsStatus      VARCHAR(32),
    incomeRatio       DOUBLE,
    costRatio         DOUBLE,
    effTime           DATETIME,
    PRIMARY KEY (csshDistSchemeId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.csc_workorder_his (
    csworkorderId       VARCHAR(64)  NOT NULL,
    needReturn          VARCHAR(32),
    returnHandleResult  VARCHAR(32),
    PRIMARY KEY (csworkorderId)
) DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------
-- ebike: device testing
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS ebike.test_binding_chargedevice (
    buro                  VARCHAR(32),
    subburo               VARCHAR(32),
    chargedeviceNo        VARCHAR(64),
    deviceId              VARCHAR(64),
    protocolType          VARCHAR(32),
    protocolVersion       VARCHAR(32),
    plugCount             INT,
    factory               VARCHAR(128),
    modelNo               VARCHAR(64),
    `status`              VARCHAR(32),
    opStatus              VARCHAR(32),
    binder                VARCHAR(64),
    bindTime              DATETIME,
    testCount             INT,
    latestTester          VARCHAR(64),
    latestTestTime        DATETIME,
    latestTestResult      VARCHAR(32),
    latestTestFailCause   VARCHAR(255),
    importAssetTime       DATETIME,
    importAssetResult     VARCHAR(32),
    importAssetFailCause  VARCHAR(255)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.test_testing_chargeplug (
    buro            VARCHAR(32),
    subburo         VARCHAR(32),
    chargedeviceNo  VARCHAR(64),
    plugSn          INT,
    testStatus      VARCHAR(32),
    testStatusDesc  VARCHAR(255),
    tester          VARCHAR(64),
    startTestTime   DATETIME,
    endTestTime     DATETIME
) DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------
-- ebike: message logs, loads, debugging, work orders
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS ebike.ebike_mqtt_msg_log (
    topic       VARCHAR(255),
    msgId       INT,
    msgContent  TEXT,
    qos         INT,
    deviceId    VARCHAR(64),
    opType      VARCHAR(32),
    direction   VARCHAR(32),
    msgKind     VARCHAR(32),
    createTime  DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_testing_mqtt_msg_log LIKE ebike.ebike_mqtt_msg_log;

CREATE TABLE IF NOT EXISTS ebike.ebike_chargedevice_load (
    CHGDEVICEID    BIGINT,
    CHGDEVICENO    VARCHAR(64),
    DEVICEID       VARCHAR(64),
    LOADTIME       DATETIME,
    PLUG_COUNT     INT,
    P01_LOADVALUE  DOUBLE,
    P02_LOADVALUE  DOUBLE,
    P03_LOADVALUE  DOUBLE,
    P04_LOADVALUE  DOUBLE,
    P05_LOADVALUE  DOUBLE,
    P06_LOADVALUE  DOUBLE,
    P07_LOADVALUE  DOUBLE,
    P08_LOADVALUE  DOUBLE,
    P09_LOADVALUE  DOUBLE,
    P10_LOADVALUE  DOUBLE,
    P11_LOADVALUE  DOUBLE,
    P12_LOADVALUE  DOUBLE,
    P13_LOADVALUE  DOUBLE,
    P14_LOADVALUE  DOUBLE,
    P15_LOADVALUE  DOUBLE,
    P16_LOADVALUE  DOUBLE,
    P17_LOADVALUE  DOUBLE,
    P18_LOADVALUE  DOUBLE,
    P19_LOADVALUE  DOUBLE,
    P20_LOADVALUE  DOUBLE,
    SUM_LOADVALUE  DOUBLE
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_chargeplug_load (
    CHGPLUGNO  VARCHAR(64),
    LOADTIME   DATETIME,
    LOADVALUE  DOUBLE
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_chargeorder_load (
    CHGORDERNO  VARCHAR(64),
    LOADTIME    DATETIME,
    LOADVALUE   DOUBLE
) DEFAULT CHARSET = utf8mb4;

-- A debugging session of a plug is in progress while debugFinishTime is NULL.
CREATE TABLE IF NOT EXISTS ebike.ebike_fitconn_debugging_log (
    chargeplugId     BIGINT,
    debugStartTime   DATETIME,
    debugOpenTime    DATETIME,
    debugFinishTime  DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ebike.ebike_ops_workorder (
    opsworkorderId      VARCHAR(64)  NOT NULL,
    opsworkorderType    VARCHAR(32),
    opsworkorderStatus  VARCHAR(32),
    opsObjectType       VARCHAR(64),
    opsObjectId         BIGINT,
    createTime          DATETIME,
    isRecovery          VARCHAR(32),
    recoveryTime        DATETIME,
    assigner            VARCHAR(64),
    assignTime          DATETIME,
    handler             VARCHAR(64),
    handleTime          DATETIME,
    opsworkorderDesc    VARCHAR(255),
    archiver            VARCHAR(64),
    archiveType         VARCHAR(32),
    archiveTime         DATETIME,
    archiveDesc         VARCHAR(255),
    PRIMARY KEY (opsworkorderId)
) DEFAULT CHARSET = utf8mb4;
