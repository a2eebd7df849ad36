SELECT object_id, period, daytime, forecast_id, user_id
  FROM stim_cascade
 WHERE NVL(async_ind, 'N') = 'N'
 ORDER BY daytime, object_id
