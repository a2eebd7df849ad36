SELECT uom_group AS "VALUE"
  FROM ctrl_unit
 WHERE unit = ?
