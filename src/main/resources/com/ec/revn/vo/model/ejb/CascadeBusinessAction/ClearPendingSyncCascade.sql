DELETE FROM stim_cascade
 WHERE NVL(async_ind, 'N') = 'N'
