UPDATE stim_day_value
   SET split_share = ?,
       last_updated_by = ?
 WHERE object_id = ?
   AND daytime = ?
