-- Stand-in for the TC result database (yc_lrs_test_relsult): parts of each engine and the
-- classification attributes of each part, as the TC queries read them.
CREATE TABLE IF NOT EXISTS ads_prd_f_yfsjglpt_fdjlbjcjb (
    ztj VARCHAR(255),
    lbjmc VARCHAR(255),
    lbjth VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ads_prd_f_tc_flsxb (
    pitem_id VARCHAR(255),
    idattrtbutehame VARCHAR(255),
    fieldvalue VARCHAR(255)
);

DELETE FROM ads_prd_f_yfsjglpt_fdjlbjcjb;
INSERT INTO ads_prd_f_yfsjglpt_fdjlbjcjb (ztj, lbjmc, lbjth) VALUES
('YC6K-1001', '气缸体', 'K1000-1002001'),
('YC6K-1001', '曲轴', 'K1000-1005001'),
('YC6K-1001', '活塞', 'K1000-1004001'),
('YC4S-2001', '气缸体', 'S2000-1002001'),
('YC4S-2001', '曲轴', 'S2000-1005001');

DELETE FROM ads_prd_f_tc_flsxb;
INSERT INTO ads_prd_f_tc_flsxb (pitem_id, idattrtbutehame, fieldvalue) VALUES
('K1000-1002001', '缸径', '129'),
('K1000-1002001', '缸心距', '152'),
('K1000-1005001', '主轴颈直径', '110'),
('K1000-1004001', '活塞直径', '128.8'),
('S2000-1002001', '缸径', '105'),
('S2000-1005001', '主轴颈直径', '85');
