-- Stand-in table for the SQL loads of the data loader example (examples/dataloader/dataloader-sql.xml).
-- Precision given: a bare NUMBER is DECFLOAT in H2, whose text for 10 is "1E+1".
CREATE TABLE IF NOT EXISTS DL_EXAMPLE_ORDER (ORDER_NO NUMBER(10), ITEM VARCHAR2(30), QTY NUMBER(10), AMOUNT NUMBER(12, 2));
-- The sequence of a load's numbered source files (sourceFile/sequenceNo, SequenceValidator).
CREATE SCHEMA IF NOT EXISTS EcDp_Seq;
CREATE ALIAS IF NOT EXISTS EcDp_Seq.seqCurVal FOR "recorder.EcDp_Seq.seqCurVal.number";
CREATE ALIAS IF NOT EXISTS EcDp_Seq.seqNextVal FOR "recorder.EcDp_Seq.seqNextVal.number";
CREATE ALIAS IF NOT EXISTS EcDp_Seq.seqNew FOR "recorder.EcDp_Seq.seqNew.call";
CREATE ALIAS IF NOT EXISTS EcDp_Seq.SeqUnLock FOR "recorder.EcDp_Seq.SeqUnLock.call";
