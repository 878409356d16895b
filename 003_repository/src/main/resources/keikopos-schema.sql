-- KeikoPOS database schema: run on every open, so each statement must be idempotent.
-- Dates are text: 'yyyy-MM-dd' or 'yyyy-MM-dd HH:mm:ss'; date(tanggal) gives the day.

CREATE TABLE IF NOT EXISTS daily_user (
    id TEXT PRIMARY KEY, tanggal TEXT NOT NULL, userId TEXT NOT NULL, modal REAL, setoran REAL,
    jual REAL NOT NULL DEFAULT 0, jualTunai REAL NOT NULL DEFAULT 0, jualNonTunai REAL NOT NULL DEFAULT 0,
    jualKredit REAL NOT NULL DEFAULT 0, piutang REAL NOT NULL DEFAULT 0, piutangTunai REAL NOT NULL DEFAULT 0,
    piutangNonTunai REAL NOT NULL DEFAULT 0, returBeli REAL NOT NULL DEFAULT 0, returBeliTunai REAL NOT NULL DEFAULT 0,
    beli REAL NOT NULL DEFAULT 0, beliTunai REAL NOT NULL DEFAULT 0, beliNonTunai REAL NOT NULL DEFAULT 0,
    hutang REAL NOT NULL DEFAULT 0, hutangTunai REAL NOT NULL DEFAULT 0, hutangNonTunai REAL NOT NULL DEFAULT 0,
    biayaOperasional REAL NOT NULL DEFAULT 0, biayaOperasionalTunai REAL NOT NULL DEFAULT 0,
    biayaOperasionalNonTunai REAL NOT NULL DEFAULT 0, returJual REAL NOT NULL DEFAULT 0,
    returJualTunai REAL NOT NULL DEFAULT 0, totalTunai REAL NOT NULL DEFAULT 0, totalNonTunai REAL NOT NULL DEFAULT 0,
    selisih REAL NOT NULL DEFAULT 0, isSynced INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 0
);

-- Sales (penjualan). change = the unpaid part (credit); isPending = parked sale.
CREATE TABLE IF NOT EXISTS jual_head (
    id TEXT PRIMARY KEY, noTrx TEXT NOT NULL, tanggal TEXT NOT NULL, customer TEXT, namaCustomer TEXT,
    total REAL, bayar REAL, bayar2 REAL, change REAL, fullPayment INTEGER, tunai REAL, nonTunai REAL,
    nonTunaiPoint REAL, point REAL, kembali REAL, discAkhir REAL, jTempo TEXT, userId TEXT,
    isPending INTEGER NOT NULL DEFAULT 0, isDeleted INTEGER NOT NULL DEFAULT 0, voidReason TEXT,
    isSynced INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS jual_detail (
    id TEXT PRIMARY KEY, idHd TEXT NOT NULL, tanggalHd TEXT, noUrut INTEGER, kodeBarang TEXT, namaBarang TEXT,
    qty REAL, konversi REAL, satuan TEXT, harga REAL, hpp REAL, discount REAL, subDiscount REAL, subTotal REAL,
    lokasi TEXT, bkp INTEGER, pointEnabled INTEGER
);

-- Purchases (pembelian). Net total = total - discount - discAkhir; sisa = what is still owed.
CREATE TABLE IF NOT EXISTS beli_head (
    id TEXT PRIMARY KEY, noTrx TEXT NOT NULL UNIQUE, tanggal TEXT NOT NULL, tgl3 TEXT, kodeSupplier TEXT, supplier TEXT,
    subTotal REAL, discount REAL, discAkhir REAL, ppn REAL, total REAL, bayar REAL, tunai REAL, nonTunai REAL,
    totalTagihan REAL, sisa REAL, lunas INTEGER, isUpdate INTEGER, userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0, isSynced INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS beli_detail (
    id TEXT PRIMARY KEY, noTrx TEXT NOT NULL, noUrut INTEGER, trxDate TEXT, kodeBarang TEXT, namaBarang TEXT,
    hpp REAL, qty REAL, satuan1 TEXT, satuan2 TEXT, konversi REAL, subDiscount REAL, subTotal REAL, lokasi TEXT
);

-- Returns, receivable / payable payments and operating costs: rows the daily totals sum.
CREATE TABLE IF NOT EXISTS retur_jual_head (
    id TEXT PRIMARY KEY, noTrx TEXT NOT NULL, tanggal TEXT NOT NULL, customer TEXT, namaCustomer TEXT,
    total REAL, tunai REAL, userId TEXT, isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS retur_jual_detail (
    id TEXT PRIMARY KEY, idHd TEXT NOT NULL, kodeBarang TEXT, namaBarang TEXT, qty REAL, satuan TEXT,
    harga REAL, subTotal REAL
);
CREATE TABLE IF NOT EXISTS retur_beli_head (
    id TEXT PRIMARY KEY, noTrx TEXT NOT NULL, tanggal TEXT NOT NULL, kodeSupplier TEXT, supplier TEXT,
    total REAL, tunai REAL, userId TEXT, isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS retur_beli_detail (
    id TEXT PRIMARY KEY, idHd TEXT NOT NULL, kodeBarang TEXT, namaBarang TEXT, qty REAL, satuan TEXT,
    harga REAL, subTotal REAL
);
CREATE TABLE IF NOT EXISTS bayar_piutang (
    id TEXT PRIMARY KEY, tanggal TEXT NOT NULL, userId TEXT, customer TEXT, total REAL, tunai REAL, nonTunai REAL,
    isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS bayar_hutang (
    id TEXT PRIMARY KEY, tanggal TEXT NOT NULL, userId TEXT, kodeSupplier TEXT, total REAL, tunai REAL, nonTunai REAL,
    isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS biaya_operasional (
    id TEXT PRIMARY KEY, tanggal TEXT NOT NULL, userId TEXT, keterangan TEXT, total REAL, tunai REAL, nonTunai REAL,
    isDeleted INTEGER NOT NULL DEFAULT 0
);

-- Masters.
CREATE TABLE IF NOT EXISTS barang (
    kode TEXT PRIMARY KEY, nama TEXT NOT NULL DEFAULT '', satuan TEXT, harga REAL, hpp REAL, lastModified TEXT
);
CREATE TABLE IF NOT EXISTS barang_multi_price (
    id TEXT PRIMARY KEY, kode TEXT NOT NULL, satuan TEXT, qty REAL, harga REAL, modal REAL, barcode TEXT
);
CREATE TABLE IF NOT EXISTS customer (
    kode TEXT PRIMARY KEY, nama TEXT NOT NULL DEFAULT '', alamat TEXT, telp TEXT, point REAL, nonPoint INTEGER
);
CREATE TABLE IF NOT EXISTS supplier (kode TEXT PRIMARY KEY, nama TEXT NOT NULL DEFAULT '', alamat TEXT, telp TEXT);
CREATE TABLE IF NOT EXISTS lokasi (kode TEXT PRIMARY KEY, nama TEXT);
CREATE TABLE IF NOT EXISTS edc (kode TEXT PRIMARY KEY, bank TEXT);
CREATE TABLE IF NOT EXISTS mopul_price_list (kode TEXT PRIMARY KEY, tipe TEXT NOT NULL DEFAULT '');
-- akses: comma-separated rights of a level, e.g. 'Editing,Void'.
CREATE TABLE IF NOT EXISTS hak_akses (level TEXT PRIMARY KEY, akses TEXT NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS users (
    id TEXT PRIMARY KEY, userId TEXT, userName TEXT, password TEXT, level TEXT, rowVersion INTEGER,
    isDeleted INTEGER, isSynced INTEGER NOT NULL DEFAULT 0
);

-- Server tenant databases: stock-use heads, soft-deleted by the sync server.
CREATE TABLE IF NOT EXISTS stock_use_head (id TEXT PRIMARY KEY, isDeleted INTEGER NOT NULL DEFAULT 0);
