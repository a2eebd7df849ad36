-- The FIN_COMPANY_CODE attribute of each company, as EcDp_Objects.GetObjAttrText answers it.
INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjAttrText', 'C100, %, FIN_COMPANY_CODE', 'NO10');
INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjAttrText', 'C200, %, FIN_COMPANY_CODE', 'NO20');
