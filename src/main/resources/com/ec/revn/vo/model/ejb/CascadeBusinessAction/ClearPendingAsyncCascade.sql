DELETE FROM stim_cascade
 WHERE async_ind = 'Y'
   AND NVL(bulk_ind, 'N') = ?
