SELECT CASE WHEN p.from_unit = p.to_unit THEN p.val
            WHEN o.mult_fact IS NOT NULL THEN p.val * o.mult_fact + NVL(o.add_numb, 0)
            ELSE p.val * c.mult_fact + NVL(c.add_numb, 0)
       END AS "VALUE"
  FROM (SELECT CAST(? AS NUMBER) AS val,
               CAST(? AS VARCHAR2(32)) AS from_unit,
               CAST(? AS VARCHAR2(32)) AS to_unit,
               CAST(? AS VARCHAR2(32)) AS object_id,
               CAST(? AS DATE) AS daytime
          FROM dual) p
  LEFT JOIN ctrl_unit_obj_conversion o
         ON o.object_id = p.object_id
        AND o.from_unit = p.from_unit
        AND o.to_unit = p.to_unit
        AND o.daytime <= p.daytime
  LEFT JOIN ctrl_unit_conversion c
         ON c.from_unit = p.from_unit
        AND c.to_unit = p.to_unit
        AND c.daytime <= p.daytime
 ORDER BY o.daytime DESC NULLS LAST, c.daytime DESC NULLS LAST
