#!/usr/bin/env python3
"""STAND-IN for the head-office web service EN_IAndroidImport (SOAP 1.1, namespace
http://tempuri.org/) that Mobile Orders calls at the company's ServerAddress. The real service
reads and writes the company's ERP database on an SQL server; this one keeps a small SQLite ERP
store instead. It is for development and tests only, not a product.

Run:    python3 stubs/server/server.py
        listens on 127.0.0.1:$MO_SERVER_PORT (default 8090), any path, e.g.
        http://127.0.0.1:8090/en_androidimportservice (a GET answers a one-line text).
State:  $MO_STUB_STATE (default stubs/run/ in the repository):
        erp.db    ERP store, made at start when missing from company.sql + inventory.sql +
                  images.sql + erp.sql (this folder); delete it to start over.
        uploads/  the database files received by DeviceToSQL / DeviceToSQLInv.
Updates: $MO_UPDATES (default stubs/server/updates/): packages named <package>-<version>.apk.

ERP login: database "DEMO", login "sa", password "demo" (any server name); sellers V01 and V02
(Config rows of erp.db). Rows of erp.db belong to the seller in their Vendedor column, '' = all.

Operations (SOAPAction http://tempuri.org/EN_IAndroidImport/<op>; one child element per
parameter; byte[] in base64). The answer is <opResult> inside <opResponse>; "exp_<message>" is an
error the app shows; a malformed request or an unknown operation gets a SOAP Fault (HTTP 500).
  SQLToDevice(pp, Vendedor, cecnVend, s, db, u, p)       company database of the seller, base64
  SQLToDeviceInv(same)                                   inventory database, base64
  SQLToDeviceImg(same)                                   images database, base64
  SQLToDevice1Img(pp, produto, s, db, u, p)              one product's image bytes, base64
  TemRecibosPorProcessar(SQLServer, SQLLogin, SQLPwd, SQLDBName, vendedor, codecn_vend, codecn_forn)
        receipts of the seller not yet processed (erp.db Recibos.Processado='N'; head office
        processes them with: UPDATE Recibos SET Processado='S'); -1 on a refused login.
  DeviceToSQL(pp, Vendedor, s, db, u, p, DiasHistObjectivos, db_filename, db_data, licSrv, licUid, licPwd)
        stores the uploaded orders, unsent receipts (+lines), visits, competitor prices and new
        products (ParaCriar=1) under the seller; "0" or an error text.
  DeviceToSQLInv(pp, Vendedor, s, db, u, p, db_filename, db_data, licSrv, licUid, licPwd)
        stores the inventory counts (ContagensInventario); "0" or an error text.
  GetListaActualizacoes(sqlServer, dbName, uid, pwd, packagename, packageversion)
        "canUpdate<@>package<@>version<@>parent<@>parentReq<@>parentCur<@>srvReq<@>srvCur"
  RequestDownload(appName, packageVersion)               the package of that version, base64
  CheckReg(s, u, p, did, aid)                            licence check: this stand-in licenses no
                                                         device, so it always refuses.
"""
import base64
import datetime
import os
import re
import sqlite3
import sys
import tempfile
import threading
from http.server import ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.dirname(HERE))
import soap  # noqa: E402  (stubs/soap.py)

STATE = os.path.abspath(os.environ.get('MO_STUB_STATE') or os.path.join(HERE, '..', 'run'))
UPDATES = os.path.abspath(os.environ.get('MO_UPDATES') or os.path.join(HERE, 'updates'))
ERP = os.path.join(STATE, 'erp.db')
SCHEMAS = {'company': 'company.sql', 'inventory': 'inventory.sql', 'images': 'images.sql'}
# Device tables the export sends back; the download leaves them empty.
UPLOAD_TABLES = ('Movimentos', 'Recibos', 'RecibosLin', 'Visitas', 'Concorrencia')
SERVICE_VERSION = '1.0'
lock = threading.Lock()  # one operation at a time on the ERP store


def sql_file(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return f.read()


def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def erp():
    return sqlite3.connect(ERP)


def create_erp():
    os.makedirs(os.path.join(STATE, 'uploads'), exist_ok=True)
    if os.path.exists(ERP):
        return
    if os.path.exists(ERP + '.new'):
        os.remove(ERP + '.new')
    con = sqlite3.connect(ERP + '.new')
    con.executescript(''.join(sql_file(f) for f in SCHEMAS.values()) + sql_file('erp.sql'))
    con.close()
    os.replace(ERP + '.new', ERP)


def columns(con, table, schema='main'):
    return [r[1] for r in con.execute('PRAGMA %s.table_info(%s)' % (schema, table))]


def tables(con, schema='main'):
    return [r[0] for r in con.execute("SELECT name FROM %s.sqlite_master WHERE type='table' "
                                      "AND name NOT LIKE 'sqlite%%'" % schema)]


def login_error(database, login, password):
    """None when the ERP accepts the SQL login, else the SQL server's kind of message."""
    with erp() as con:
        rows = con.execute('SELECT Login, Password FROM Logins WHERE lower(BaseDados)=lower(?)',
                           (database,)).fetchall()
    if not rows:
        return 'Cannot open database "%s" requested by the login. The login failed.' % database
    if not any(l.lower() == login.lower() and p == password for l, p in rows):
        return "Login failed for user '%s'." % login
    return None


def seller_error(seller):
    with erp() as con:
        if con.execute('SELECT 1 FROM Config WHERE Vendedor=?', (seller,)).fetchone() is None:
            return 'Seller "%s" does not exist in the company database.' % seller
    return None


def build_db(kind, seller):
    """A fresh SQLite file with the schema of `kind`, filled with the seller's ERP rows."""
    fd, path = tempfile.mkstemp(suffix='.db', dir=STATE)
    os.close(fd)
    try:
        con = sqlite3.connect(path)
        con.executescript(sql_file(SCHEMAS[kind]))
        con.execute('ATTACH DATABASE ? AS erp', (ERP,))
        for t in tables(con):
            if t in UPLOAD_TABLES:
                continue
            cols = ','.join(columns(con, t))
            con.execute('INSERT INTO main.%s (%s) SELECT %s FROM erp.%s WHERE Vendedor IN (\'\', ?) '
                        'ORDER BY NumRegisto' % (t, cols, cols, t), (seller,))
        if kind == 'company':
            con.execute('UPDATE Config SET UltimaImportacao=?', (now(),))
        con.commit()
        con.execute('DETACH DATABASE erp')
        con.close()
        with open(path, 'rb') as f:
            return base64.b64encode(f.read()).decode('ascii')
    finally:
        os.remove(path)


def save_upload(a):
    name = re.sub(r'[^A-Za-z0-9._-]', '_', os.path.basename(a.get('db_filename', ''))) or 'upload.db'
    path = os.path.join(STATE, 'uploads', name)
    with open(path, 'wb') as f:
        f.write(base64.b64decode(a.get('db_data', '')))
    return path


def copy_rows(con, table, seller, where='', into=None, extra=None):
    """Copies up.<table> rows (WHERE where) into the ERP table `into` under the seller."""
    into = into or table
    skip = {'numregisto', 'vendedor'} | {k.lower() for k in (extra or {})}
    theirs = {c.lower() for c in columns(con, table, 'up')}
    cols = [c for c in columns(con, into) if c.lower() in theirs and c.lower() not in skip]
    extra = dict(extra or {}, Vendedor=seller)
    sql = 'INSERT INTO main.%s (%s) SELECT %s FROM up.%s %s ORDER BY NumRegisto' % (
        into, ','.join(cols + list(extra)), ','.join(cols + ['?'] * len(extra)), table, where)
    return con.execute(sql, list(extra.values())).rowcount


# --- operations: each takes the request's parameters (dict) and returns the result text -------

def op_sqltodevice(a, kind='company'):
    err = login_error(a.get('db', ''), a.get('u', ''), a.get('p', '')) or seller_error(a.get('Vendedor', ''))
    return 'exp_' + err if err else build_db(kind, a.get('Vendedor', ''))


def op_sqltodevice1img(a):
    err = login_error(a.get('db', ''), a.get('u', ''), a.get('p', ''))
    if err:
        return 'exp_' + err
    with erp() as con:
        row = con.execute('SELECT Imagem FROM ImagensProdutos WHERE Codigo=? AND Imagem IS NOT NULL '
                          'ORDER BY NumRegisto LIMIT 1', (a.get('produto', ''),)).fetchone()
    if row is None:
        return 'exp_There is no image of product %s' % a.get('produto', '')
    return base64.b64encode(row[0]).decode('ascii')


def op_temrecibos(a):
    if login_error(a.get('SQLDBName', ''), a.get('SQLLogin', ''), a.get('SQLPwd', '')):
        return '-1'
    with erp() as con:
        return str(con.execute("SELECT count(*) FROM Recibos WHERE Vendedor=? AND Processado='N'",
                               (a.get('vendedor', ''),)).fetchone()[0])


def op_devicetosql(a, inventory=False):
    seller = a.get('Vendedor', '')
    err = login_error(a.get('db', ''), a.get('u', ''), a.get('p', '')) or seller_error(seller)
    if err:
        return err
    try:
        path = save_upload(a)
        con = erp()
        con.execute('ATTACH DATABASE ? AS up', (path,))
        if inventory:
            n = copy_rows(con, 'ProdutosInventario', seller, into='ContagensInventario',
                          extra={'DataRecepcao': now()})
            msg = '%d inventory counts' % n
        else:
            n = [copy_rows(con, t, seller) for t in ('Movimentos', 'Visitas', 'Concorrencia')]
            n.append(copy_rows(con, 'RecibosLin', seller, "WHERE EXISTS (SELECT 1 FROM up.Recibos r WHERE "
                               "r.Cliente=RecibosLin.Cliente AND r.Tipo=RecibosLin.ReciboTipo AND "
                               "r.Numero=RecibosLin.ReciboNum AND IfNull(r.EnviadoSQL,'N')<>'S')"))
            n.append(copy_rows(con, 'Recibos', seller, "WHERE IfNull(EnviadoSQL,'N')<>'S'", extra={'Processado': 'N'}))
            n.append(copy_rows(con, 'Produtos', seller, 'WHERE ParaCriar=1 AND Codigo NOT IN '
                               '(SELECT Codigo FROM main.Produtos)', extra={'ParaCriar': 0}))
            # receipt numbering and export stamp of the seller
            for tipo, ult in (('TipoRec', 'UltNumeroRec'), ('TipoRec1', 'UltNumeroRec1')):
                con.execute("UPDATE Config SET %s=(SELECT max(Numero) FROM up.Recibos WHERE Tipo=Config.%s) "
                            "WHERE Vendedor=? AND (SELECT max(Numero) FROM up.Recibos WHERE Tipo=Config.%s) > %s"
                            % (ult, tipo, tipo, ult), (seller,))
            con.execute('UPDATE Config SET UltimaExportacao=? WHERE Vendedor=?', (now(), seller))
            msg = '%d order lines, %d visits, %d competitor prices, %d receipt lines, %d receipts, %d new products' % tuple(n)
        con.commit()
        con.close()
    except (sqlite3.Error, ValueError) as e:
        return 'Error while reading the uploaded database: %s' % e
    sys.stderr.write('  stored %s of %s from %s\n' % (msg, seller, os.path.basename(path)))
    return '0'


def packages():
    """[(version key, version, package, path)] of the update packages <package>-<version>.apk."""
    found = []
    for f in sorted(os.listdir(UPDATES)) if os.path.isdir(UPDATES) else []:
        m = re.fullmatch(r'(.+)-((\d+)\.(\d+))\.apk', f)
        if m:
            found.append(((int(m[3]), int(m[4])), m[2], m[1], os.path.join(UPDATES, f)))
    return found


def version_key(v):
    m = re.fullmatch(r'\s*(\d+)\.(\d+)\s*', v or '')
    return (int(m[1]), int(m[2])) if m else (0, 0)


def op_getlista(a):
    err = login_error(a.get('dbName', ''), a.get('uid', ''), a.get('pwd', ''))
    if err:
        return 'exp_' + err
    mine = [p for p in packages() if p[2] == a.get('packagename', '')]
    srv = ['', '', '', SERVICE_VERSION, SERVICE_VERSION]  # parent, its versions, service versions
    if mine and max(mine)[0] > version_key(a.get('packageversion', '')):
        _, version, package, _ = max(mine)
        return '<@>'.join(['1', package, version] + srv)
    return '<@>'.join(['0', '', ''] + srv)  # without a package UpdateClient shows nothing


def op_requestdownload(a):
    hit = [p for p in packages() if p[1] == a.get('packageVersion', '')]
    if not hit:
        return 'exp_There is no package of version %s' % a.get('packageVersion', '')
    with open(hit[0][3], 'rb') as f:
        return base64.b64encode(f.read()).decode('ascii')


def op_checkreg(a):
    return 'This device is not registered: the licence server refused it.'


OPS = {
    'SQLToDevice': op_sqltodevice,
    'SQLToDeviceInv': lambda a: op_sqltodevice(a, 'inventory'),
    'SQLToDeviceImg': lambda a: op_sqltodevice(a, 'images'),
    'SQLToDevice1Img': op_sqltodevice1img,
    'TemRecibosPorProcessar': op_temrecibos,
    'DeviceToSQL': op_devicetosql,
    'DeviceToSQLInv': lambda a: op_devicetosql(a, inventory=True),
    'GetListaActualizacoes': op_getlista,
    'RequestDownload': op_requestdownload,
    'CheckReg': op_checkreg,
}

class Handler(soap.SoapHandler):

    def do_GET(self):
        self.reply(200, 'EN_IAndroidImport stand-in: POST SOAP 1.1 requests here.\n', 'text/plain')

    def do_POST(self):
        call = self.read_call()
        if call is None:
            return self.fault('Client', 'Malformed SOAP request')
        op, args = call
        if op not in OPS:
            return self.fault('Client', 'Unknown operation ' + op)
        try:
            with lock:
                result = OPS[op](args)
        except Exception as e:  # a failure of the stand-in itself
            return self.fault('Server', '%s: %s' % (type(e).__name__, e))
        self.log_message('%s %s -> %s', op, args.get('Vendedor') or args.get('vendedor') or '',
                         result if len(result) < 80 else '%d chars' % len(result))
        self.answer(op, result)


if __name__ == '__main__':
    create_erp()
    port = int(os.environ.get('MO_SERVER_PORT') or 8090)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    sys.stderr.write('EN_IAndroidImport stand-in on http://127.0.0.1:%d/en_androidimportservice, state %s\n'
                     % (port, STATE))
    server.serve_forever()
