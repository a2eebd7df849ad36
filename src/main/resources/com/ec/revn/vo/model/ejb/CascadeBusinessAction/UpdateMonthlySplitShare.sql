UPDATE stim_mth_value
   SET split_share = ?,
       last_updated_by = ?
 WHERE object_id = ?
   AND daytime = ?
