WITH dep (object_id, lvl) AS (
  SELECT f.object_id, 1
    FROM stream_item_formula f
   WHERE f.stream_item_id IN (%STREAM_ITEM_IDS%)
  UNION ALL
  SELECT f.object_id, d.lvl + 1
    FROM stream_item_formula f, dep d
   WHERE f.stream_item_id = d.object_id
)
SELECT DISTINCT 1 AS type_no, v.object_id, v.object_code, v.calc_method, 0 AS lvl
  FROM stream_item_formula f, v_cascading_daily_values v
 WHERE f.object_id IN (%STREAM_ITEM_IDS%)
   AND f.stream_item_id NOT IN (%STREAM_ITEM_IDS%)
   AND f.stream_item_id NOT IN (SELECT object_id FROM dep)
   AND v.object_id = f.stream_item_id
   AND v.daytime = ?
UNION ALL
SELECT DISTINCT 2, v.object_id, v.object_code, v.calc_method, 0
  FROM stream_item_formula f, v_cascading_daily_values v
 WHERE f.object_id IN (SELECT object_id FROM dep)
   AND f.stream_item_id NOT IN (%STREAM_ITEM_IDS%)
   AND f.stream_item_id NOT IN (SELECT object_id FROM dep)
   AND f.stream_item_id NOT IN (SELECT r.stream_item_id FROM stream_item_formula r
                                 WHERE r.object_id IN (%STREAM_ITEM_IDS%))
   AND v.object_id = f.stream_item_id
   AND v.daytime = ?
UNION ALL
SELECT 3, v.object_id, v.object_code, v.calc_method, 1
  FROM v_cascading_daily_values v
 WHERE v.object_id IN (%STREAM_ITEM_IDS%)
   AND v.object_id NOT IN (SELECT object_id FROM dep)
   AND v.daytime = ?
UNION ALL
SELECT 4, v.object_id, v.object_code, v.calc_method,
       1 + (SELECT MAX(d.lvl) FROM dep d WHERE d.object_id = v.object_id)
  FROM v_cascading_daily_values v
 WHERE v.object_id IN (SELECT object_id FROM dep)
   AND v.daytime = ?
 ORDER BY lvl, type_no, object_code
