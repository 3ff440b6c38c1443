#!/usr/bin/env python3
"""Stand-in for the ECN service (the supplier's exchange network) and for the tables-file host.

It replaces two outside machines the app names:
  - https://ws.vendor.example/ecnservice.asmx (also /ECNService.asmx): the ECN SOAP service that
    ECN.java calls (SOAPAction http://tempuri.org/<op>, parameters in http://tempuri.org/);
  - http://ws.company.example/temp/<file>: where frmImporta downloads the tables file.
Both names point at 127.0.0.1 through the JVM hosts file stubs/hosts; https uses a self-signed
certificate for ws.vendor.example made here at start, trusted by the JVM through
<state>/truststore.jks (password changeit).

Operations and the state they use (kept in <state>/ecn.json, one entry per ECN seller code):
  verinternet                         -> 1 (the network is up)
  PedidoActualizacaoPDA (type 5021)   -> stores the request file, the seller's last transaction
                                         becomes 5021; answers a transaction number
  TestaUltimaTransaccao(transteste)   -> "true" when the seller's last transaction is transteste
  TestaUltimaTransaccaoMSG            -> "" (no blocking message)
  TabelasPDACheck                     -> date of the seller's tables file, 0001-01-01T00:00:00 if none
  TabelasPDA                          -> name of the seller's tables file, "" if none
  EncomendaVend, ReciboCliente, VisitasClientesPDA, PrecosConcorrencia
                                      -> store the file under its name in <state>/received/,
                                         answer a positive transaction number
Playing the supplier's side, a pending 5021 request is answered (once MO_ECN_DELAY seconds have
passed, default 0) with a tables file (transaction 5014) built from the head-office ERP store
<state>/erp.db (read only; made by stubs/server/server.py from stubs/server/erp.sql) in the
fixed-width records frmImporta's ECN_Insert* methods read. The seller is the ERP Config row whose
CodigoECNVendedor is the request's codecnvend (none: the request stays pending);
the last transaction becomes 5014 and stays so: importing the same file again meets the app's
"already imported" branch. The file is served at http://ws.company.example/temp/<name>.

The state file is read again on every call: deleting ecn.json (or editing it) resets a seller.
Env: MO_STUB_STATE (state folder, default stubs/run), MO_ECN_HTTPS_PORT (443), MO_ECN_HTTP_PORT (80),
MO_ECN_DELAY (0), MO_ERP_DB (default <state>/erp.db).
"""
import base64
import datetime
import json
import os
import re
import sqlite3
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

sys.path.insert(0, str(Path(__file__).resolve().parents[1]))
import soap  # noqa: E402  (stubs/soap.py)

ROOT = Path(__file__).resolve().parents[2]
STATE = Path(os.environ.get("MO_STUB_STATE") or ROOT / "stubs" / "run")
ERP_DB = Path(os.environ.get("MO_ERP_DB") or STATE / "erp.db")
STATE_FILE = STATE / "ecn.json"
RECEIVED = STATE / "received"
TEMP = STATE / "temp"
HOST = "ws.vendor.example"
DELAY = float(os.environ.get("MO_ECN_DELAY", "0"))
LOCK = threading.Lock()

# Record layouts: letter, ERP table, fields (start, width, ERP column, kind). start is the
# 0-based offset frmImporta's Funcoes.cSubString reads (the letter is at 0). kind: "" text,
# left-aligned; "n" number, right-aligned.
CAB = [(121 + 50 * i, 50, "EmpresaCab%d" % (i + 1), "") for i in range(7)]
DEC = ["Valor", "Desc", "Iva", "MerLin", "DescLin", "IvaLin", "MerGeral", "DescGeral", "IvaGeral", "TotalGeral"]
LAYOUTS = [
    ("A", "Config", [
        (1, 3, "Armazem", ""), (4, 1, "TabDescontosMandaDataVazia", ""), (5, 1, "TipoPreco", ""),
        (6, 1, "Preco", ""), (7, 1, "TipoDesconto", ""), (8, 1, "Desconto1", ""),
        (9, 1, "Desconto2", ""), (10, 1, "Desconto3", ""), (11, 1, "DecimaisPreco", "n"),
        (12, 1, "DecimaisQuantidade", "n"), (13, 1, "DecimaisGeral", "n"),
        (14, 30, "VendedorNome", ""), (44, 4, "Fornecedor_CodigoECN", ""),
        (48, 9, "Fornecedor_Contribuinte", ""), (57, 50, "NomeEmpresa", ""),
        (107, 1, "AlteraPrecos", ""), (108, 1, "AlteraDescontos", ""), (109, 3, "TipoRec", ""),
        (112, 8, "UltNumeroRec", ""), (120, 1, "MovimentaClientesBloqueados", "")] + CAB + [
        (471, 3, "TipoRec1", ""), (474, 8, "UltNumeroRec1", ""), (482, 1, "EliminaRecibos", ""),
        (483, 1, "AlteraNumerosRecibos", "")]),
    ("B", "Clientes", [
        (1, 10, "Codigo", ""), (11, 50, "Descricao", ""), (61, 20, "Deferencia", ""),
        (81, 50, "Morada", ""), (131, 50, "Localidade", ""), (181, 41, "CodigoPostal", ""),
        (222, 15, "Contribuinte", ""), (237, 1, "Situacao", ""), (238, 30, "Telefone", ""),
        (268, 30, "Telemovel", ""), (298, 30, "Fax", ""), (328, 75, "Email", ""),
        (403, 1, "Precario", ""), (404, 15, "LimiteCredito", "n"), (419, 6, "Desconto1", "n"),
        (425, 6, "Desconto2", "n"), (431, 6, "Desconto3", "n"), (437, 15, "Saldo", "n")]
        + [(462 + i, 1, "Dec" + d, "n") for i, d in enumerate(DEC)]
        + [(472 + i, 1, "Arre" + d, "n") for i, d in enumerate(DEC)] + [
        (482, 1, "FormulaIVA", "n"), (500, 35, "Grupo", ""), (535, 35, "Familia", ""),
        (570, 35, "Subfamilia", "")]),
    ("C", "Produtos", [
        (1, 15, "Codigo", ""), (16, 50, "Descricao", ""), (66, 1, "Situacao", ""),
        (67, 3, "Unidade", ""), (70, 1, "IvaIncluido", ""), (71, 6, "TaxaIva", "n"),
        (77, 15, "PrecoVenda1", "n"), (92, 15, "PrecoVenda2", "n"), (107, 15, "PrecoVenda3", "n"),
        (122, 15, "PrecoVenda4", "n"), (137, 6, "Desconto1", "n"), (143, 6, "Desconto2", "n"),
        (149, 6, "Desconto3", "n"), (155, 1, "Lote", ""), (156, 15, "Existencia", "n"),
        (171, 15, "QtyConverteEtiquetas", "n"), (186, 15, "UltPrecoCompra", "n"),
        (201, 15, "UltPrecoCusto", "n"), (216, 15, "PrecoMedioCusto", "n"),
        (231, 15, "PrecoVenda5", "n"), (246, 15, "PrecoVenda6", "n"), (261, 15, "PrecoVenda7", "n"),
        (276, 15, "ValorImposto", "n"), (293, 35, "Grupo", ""), (328, 35, "Familia", ""),
        (363, 35, "Subfamilia", "")]),
    ("D", "ArmazensExistencia", [
        (1, 15, "Produto", ""), (16, 3, "Armazem", ""), (19, 10, "Lote", ""),
        (29, 10, "DataFabrico", ""), (39, 10, "DataValidade", ""), (49, 15, "Existencia", "n"),
        (64, 5, "Localizacao", "")]),
    ("E", "Bonus", [
        (1, 15, "Codigo", ""), (16, 10, "Cliente", ""), (26, 15, "Produto", ""),
        (41, 3, "Armazem", ""), (44, 10, "DataInicial", ""), (54, 10, "DataFinal", ""),
        (64, 1, "FormulaAcumulativa", ""), (65, 1, "FormulaPatamar", "")]),
    ("F", "BonusPatamares", [
        (1, 15, "Codigo", ""), (16, 15, "LimiteMinimo", "n"), (31, 15, "LimiteMaximo", "n"),
        (46, 15, "BonusQuantidade", "n")]),
    ("G", "MovCliente", [
        (1, 10, "Cliente", ""), (11, 10, "Data", ""), (21, 10, "DataVenc", ""), (31, 35, "Tipo", ""),
        (66, 8, "Numero", ""), (74, 2, "Afecta", ""), (76, 15, "TotalDoc", "n"),
        (91, 15, "SaldoDoc", "n")]),
    ("H", "MovProduto", [
        (1, 10, "Cliente", ""), (11, 15, "Produto", ""), (26, 10, "Data", ""), (36, 35, "Tipo", ""),
        (71, 8, "Numero", ""), (79, 2, "AfectaStk", ""), (81, 2, "AfectaCli", ""),
        (83, 15, "Quantidade", "n"), (98, 15, "Preco", "n"), (113, 6, "Desconto1", "n"),
        (119, 6, "Desconto2", "n"), (125, 6, "Desconto3", "n")]),
    ("I", "TabDescontos", [
        (1, 10, "Cliente", ""), (11, 15, "Produto", ""), (26, 3, "Armazem", ""),
        (29, 10, "DataInicial", ""), (39, 10, "DataFinal", ""), (49, 1, "PrecoDesc", ""),
        (50, 15, "PrecoDigit", "n"), (65, 6, "Desc1Digit", "n"), (71, 6, "Desc2Digit", "n"),
        (77, 6, "Desc3Digit", "n"), (83, 1, "DescCli", ""), (84, 1, "DescPro", ""),
        (85, 1, "PrecoPro", "")]),
    ("J", "TabObjectivos", [
        (1, 10, "DataInicial", ""), (11, 10, "DataFinal", ""), (21, 15, "Produto", ""),
        (36, 15, "Quantidade", "n")]),
    ("L", "PagaComo", [(1, 1, "Codigo", ""), (2, 25, "Descricao", "")]),
    ("M", "ClienteProdutos", [(1, 10, "Cliente", ""), (11, 15, "Produto", "")]),
]


def fmt(value, kind):
    if value is None:
        return ""
    if kind == "n" and isinstance(value, float):
        return str(int(value)) if value.is_integer() else repr(round(value, 6))
    return str(value)


def record(letter, fields, row):
    line = [" "] * max(s + w for s, w, _, _ in fields)
    line[0] = letter
    for start, width, col, kind in fields:
        text = fmt(row.get(col.lower()), kind)[:width]
        text = text.rjust(width) if kind == "n" else text.ljust(width)
        line[start:start + width] = text
    return "".join(line)


def build_tables_file(code, stamp):
    """Writes a tables file in <state>/temp/ from the ERP store for the seller whose Config row
    has CodigoECNVendedor = code: that row, and the rows of every other table whose Vendedor is
    '' (all sellers) or his. Returns its name, None when the ERP has no such seller."""
    con = sqlite3.connect("file:%s?mode=ro" % ERP_DB, uri=True)
    con.row_factory = sqlite3.Row
    lines = []
    try:
        conf = con.execute("SELECT * FROM Config WHERE CodigoECNVendedor=? ORDER BY rowid", (code,)).fetchone()
        if conf is None:
            return None
        name = "E%sR%sT5014N%s.ecn" % (conf["Fornecedor_CodigoECN"], code, stamp)
        for letter, table, fields in LAYOUTS:
            if table == "Config":
                rows = [conf]
            else:
                rows = con.execute("SELECT * FROM %s WHERE Vendedor IN ('', ?) ORDER BY rowid" % table,
                                   (conf["Vendedor"],)).fetchall()
            for r in rows:
                row = {k.lower(): r[k] for k in r.keys()}
                if table == "Produtos" and str(row.get("ivaincluido") or "").strip() == "1":
                    # The ERP keeps net prices; with VAT included the file carries gross ones,
                    # which ECN_InsertProdutos turns back into net.
                    tax = 1 + float(row.get("taxaiva") or 0) / 100
                    for i in range(1, 8):
                        row["precovenda%d" % i] = float(row.get("precovenda%d" % i) or 0) * tax
                lines.append(record(letter, fields, row))
    finally:
        con.close()
    TEMP.mkdir(parents=True, exist_ok=True)
    (TEMP / name).write_bytes("".join(l + "\r\n" for l in lines).encode("iso-8859-1", "replace"))
    return name


def load_state():
    if STATE_FILE.exists():
        return json.loads(STATE_FILE.read_text())
    return {"counter": 0, "sellers": {}, "received": []}


def save_state(st):
    tmp = STATE_FILE.with_suffix(".tmp")
    tmp.write_text(json.dumps(st, indent=1))
    os.replace(tmp, STATE_FILE)


def next_number(st):
    st["counter"] += 1
    return st["counter"]


def store_file(st, op, p):
    """Keeps a received file under its own name; returns the transaction number."""
    name = os.path.basename(p.get("filename", "")) or "sem_nome.ecn"
    RECEIVED.mkdir(parents=True, exist_ok=True)
    (RECEIVED / name).write_bytes(base64.b64decode(p.get("amsg", "")))
    n = next_number(st)
    st["received"].append({"op": op, "filename": name, "number": n, "codecnvend": p.get("codecnvend", ""),
                           "codfor": p.get("codfor", ""), "utiliz": p.get("utiliz", ""),
                           "time": datetime.datetime.now().isoformat(timespec="seconds")})
    return n


def supplier_turn(st, code):
    """The supplier answers a pending 5021 request with a tables file (transaction 5014)."""
    s = st["sellers"].get(code)
    if not s or s.get("last") != "5021" or not ERP_DB.exists():
        return
    asked = datetime.datetime.fromisoformat(s["requested"])
    now = datetime.datetime.now().replace(microsecond=0)
    if (now - asked).total_seconds() < DELAY:
        return
    name = build_tables_file(code, now.strftime("%y%m%d%H%M%S"))
    if name:
        s.update(last="5014", file=name, date=now.isoformat(), number=next_number(st))


def operation(op, p):
    with LOCK:
        st = load_state()
        code = p.get("codecnvend", "")
        if op == "verinternet":
            return "1"
        if op in ("EncomendaVend", "ReciboCliente", "VisitasClientesPDA", "PrecosConcorrencia"):
            n = store_file(st, op, p)
        elif op == "PedidoActualizacaoPDA":
            n = store_file(st, op, p)
            s = st["sellers"].setdefault(code, {})
            s.update(last="5021", requested=datetime.datetime.now().isoformat(timespec="seconds"),
                     codfor=p.get("codfor", ""), utiliz=p.get("utiliz", ""), request=p.get("filename", ""))
        elif op == "TestaUltimaTransaccaoMSG":
            return ""
        elif op in ("TestaUltimaTransaccao", "TabelasPDACheck", "TabelasPDA"):
            supplier_turn(st, code)
            save_state(st)
            s = st["sellers"].get(code, {})
            if op == "TestaUltimaTransaccao":
                return "true" if s.get("last") == p.get("transteste", "").strip() else "false"
            if op == "TabelasPDACheck":
                return s.get("date", "0001-01-01T00:00:00")
            return s.get("file", "")
        else:
            raise KeyError("Unknown operation " + op)
        save_state(st)
        return str(n)


class SoapHandler(soap.SoapHandler):

    def do_POST(self):
        call = self.read_call()
        if self.path.split("?")[0].lower() != "/ecnservice.asmx":
            return self.reply(404, "not found", "text/plain")
        if call is None:
            return self.fault("Client", "Malformed SOAP request")
        try:
            result = operation(*call)
        except Exception as e:
            return self.fault("Server", str(e))
        self.answer(call[0], result)


class FileHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r"/temp/([^/?]+)", self.path.split("?")[0])
        f = TEMP / m.group(1) if m else None
        if not f or not f.is_file():
            self.send_error(404)
            return
        data = f.read_bytes()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def make_certificate():
    cert, key, store = STATE / "ecn-cert.pem", STATE / "ecn-key.pem", STATE / "truststore.jks"
    if not (cert.exists() and key.exists()):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST,
                        "-keyout", str(key), "-out", str(cert)], check=True, capture_output=True)
        store.unlink(missing_ok=True)
    if not store.exists():
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", HOST, "-file", str(cert),
                        "-keystore", str(store), "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


def main():
    STATE.mkdir(parents=True, exist_ok=True)
    cert, key = make_certificate()
    https = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("MO_ECN_HTTPS_PORT", "443"))), SoapHandler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    # The handshake runs on the first read, in the request's thread, not in accept().
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    http = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("MO_ECN_HTTP_PORT", "80"))), FileHandler)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    print("ECN stand-in: https %d, http %d, state %s" % (https.server_port, http.server_port, STATE), flush=True)
    https.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
