-- the notes held by the stand-in bank
CREATE TABLE IF NOT EXISTS stub_bank_note (
    bank_detail_seq_id VARCHAR(64) PRIMARY KEY,
    bank_batch_seq_id VARCHAR(64),
    sub_biz_type VARCHAR(64),
    amount DECIMAL(20, 2),
    received_time TIMESTAMP
);
