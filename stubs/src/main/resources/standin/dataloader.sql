-- Stand-in table for the SQL loads of the data loader example (examples/dataloader/dataloader-sql.xml).
-- Precision given: a bare NUMBER is DECFLOAT in H2, whose text for 10 is "1E+1".
CREATE TABLE IF NOT EXISTS DL_EXAMPLE_ORDER (ORDER_NO NUMBER(10), ITEM VARCHAR2(30), QTY NUMBER(10), AMOUNT NUMBER(12, 2));
