SELECT CASE WHEN s.direct_val IS NOT NULL THEN s.direct_val * s.boe_factor
            WHEN o.mult_fact IS NOT NULL THEN (s.group_val * o.mult_fact + NVL(o.add_numb, 0)) * s.boe_factor
            ELSE (s.group_val * c.mult_fact + NVL(c.add_numb, 0)) * s.boe_factor
       END AS "VALUE"
  FROM (SELECT p.object_id, p.daytime, p.boe_from_unit, p.boe_factor,
               CASE p.boe_from_unit
                    WHEN p.vol_unit THEN p.vol
                    WHEN p.mass_unit THEN p.mass
                    WHEN p.energy_unit THEN p.energy
                    WHEN p.extra1_unit THEN p.extra1
                    WHEN p.extra2_unit THEN p.extra2
                    WHEN p.extra3_unit THEN p.extra3
               END AS direct_val,
               DECODE(u.uom_group, 'V', p.vol, 'M', p.mass, 'E', p.energy) AS group_val,
               DECODE(u.uom_group, 'V', p.vol_unit, 'M', p.mass_unit, 'E', p.energy_unit) AS group_unit
          FROM (SELECT CAST(? AS VARCHAR2(32)) AS object_id,
                       CAST(? AS DATE) AS daytime,
                       CAST(? AS NUMBER) AS vol,
                       CAST(? AS VARCHAR2(32)) AS vol_unit,
                       CAST(? AS NUMBER) AS mass,
                       CAST(? AS VARCHAR2(32)) AS mass_unit,
                       CAST(? AS NUMBER) AS energy,
                       CAST(? AS VARCHAR2(32)) AS energy_unit,
                       CAST(? AS NUMBER) AS extra1,
                       CAST(? AS VARCHAR2(32)) AS extra1_unit,
                       CAST(? AS NUMBER) AS extra2,
                       CAST(? AS VARCHAR2(32)) AS extra2_unit,
                       CAST(? AS NUMBER) AS extra3,
                       CAST(? AS VARCHAR2(32)) AS extra3_unit,
                       CAST(? AS VARCHAR2(32)) AS boe_from_unit,
                       CAST(? AS VARCHAR2(32)) AS boe_unit,
                       CAST(? AS NUMBER) AS boe_factor
                  FROM dual) p
          LEFT JOIN ctrl_unit u
                 ON u.unit = p.boe_from_unit) s
  LEFT JOIN ctrl_unit_obj_conversion o
         ON o.object_id = s.object_id
        AND o.from_unit = s.group_unit
        AND o.to_unit = s.boe_from_unit
        AND o.daytime <= s.daytime
  LEFT JOIN ctrl_unit_conversion c
         ON c.from_unit = s.group_unit
        AND c.to_unit = s.boe_from_unit
        AND c.daytime <= s.daytime
 ORDER BY o.daytime DESC NULLS LAST, c.daytime DESC NULLS LAST
