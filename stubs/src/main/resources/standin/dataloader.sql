-- Stand-in table for the SQL loads of the data loader example (examples/dataloader/dataloader-sql.xml).
CREATE TABLE IF NOT EXISTS DL_EXAMPLE_ORDER (ORDER_NO NUMBER, ITEM VARCHAR2(30), QTY NUMBER, AMOUNT NUMBER);
