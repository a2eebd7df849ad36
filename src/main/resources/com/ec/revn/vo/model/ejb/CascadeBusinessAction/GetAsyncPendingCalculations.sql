SELECT object_id, period, daytime, forecast_id, user_id
  FROM stim_cascade
 WHERE async_ind = 'Y'
   AND NVL(bulk_ind, 'N') = ?
 ORDER BY daytime, object_id
