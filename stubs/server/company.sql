-- Stand-in schema of the company database that the app downloads (AndroidImportService.SQLToDevice),
-- taken from the SQL the app itself runs (MainMod, frmImporta ECN_Insert*, frmMenu, every screen).
-- Used by stubs/server/server.py to build each seller's file and the ERP store (erp.sql), and free
-- for the ECN stand-in and the tests. Dates are text 'yyyy-MM-dd', times 'HH:mm:ss'.
-- Careful: several screens name columns without a table (e.g. "Codigo, Descricao" over Produtos
-- LEFT JOIN TabDescontos), so a column must not be added to a table that is joined with another
-- table having it.

CREATE TABLE Config (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    NomeEmpresa TEXT DEFAULT '', VendedorNome TEXT DEFAULT '', Armazem TEXT DEFAULT '',
    TabDescontosMandaDataVazia TEXT DEFAULT '0',
    TipoPreco TEXT DEFAULT 'C', Preco TEXT DEFAULT '1',                -- C: customer's Precario, P: PrecoVenda<Preco>
    TipoDesconto TEXT DEFAULT 'C',                                     -- C: customer, P: product, D: none
    Desconto1 TEXT DEFAULT '1', Desconto2 TEXT DEFAULT '2', Desconto3 TEXT DEFAULT '3',
    DecimaisPreco INTEGER DEFAULT 2, DecimaisQuantidade INTEGER DEFAULT 2, DecimaisGeral INTEGER DEFAULT 2,
    Fornecedor_CodigoECN TEXT DEFAULT '', Fornecedor_Contribuinte TEXT DEFAULT '',
    AlteraPrecos TEXT DEFAULT 'S', AlteraDescontos TEXT DEFAULT 'S',
    TipoRec TEXT DEFAULT '', UltNumeroRec TEXT DEFAULT '', TipoRec1 TEXT DEFAULT '', UltNumeroRec1 TEXT DEFAULT '',
    MovimentaClientesBloqueados TEXT DEFAULT 'N', EliminaRecibos TEXT DEFAULT 'S', AlteraNumerosRecibos TEXT DEFAULT 'S',
    EmpresaCab1 TEXT DEFAULT '', EmpresaCab2 TEXT DEFAULT '', EmpresaCab3 TEXT DEFAULT '', EmpresaCab4 TEXT DEFAULT '',
    EmpresaCab5 TEXT DEFAULT '', EmpresaCab6 TEXT DEFAULT '', EmpresaCab7 TEXT DEFAULT '',
    UltimaImportacao TEXT DEFAULT '', UltimaImportacaoECN TEXT DEFAULT '', UltimaExportacao TEXT DEFAULT '',
    Comando TEXT DEFAULT ''                                            -- "date;..." list the import copies to the NV table
);

CREATE TABLE Clientes (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Codigo TEXT, Descricao TEXT, Deferencia TEXT DEFAULT '', Morada TEXT DEFAULT '', Localidade TEXT DEFAULT '',
    CodigoPostal TEXT DEFAULT '', Contribuinte TEXT DEFAULT '', Situacao TEXT DEFAULT '1',
    Telefone TEXT DEFAULT '', Telemovel TEXT DEFAULT '', Fax TEXT DEFAULT '', Email TEXT DEFAULT '',
    Precario TEXT DEFAULT '1', LimiteCredito REAL DEFAULT 0,
    Desconto1 REAL DEFAULT 0, Desconto2 REAL DEFAULT 0, Desconto3 REAL DEFAULT 0, Saldo REAL DEFAULT 0,
    DecValor INTEGER DEFAULT 2, DecDesc INTEGER DEFAULT 2, DecIva INTEGER DEFAULT 2,
    DecMerLin INTEGER DEFAULT 2, DecDescLin INTEGER DEFAULT 2, DecIvaLin INTEGER DEFAULT 2,
    DecMerGeral INTEGER DEFAULT 2, DecDescGeral INTEGER DEFAULT 2, DecIvaGeral INTEGER DEFAULT 2, DecTotalGeral INTEGER DEFAULT 2,
    ArreValor INTEGER DEFAULT 1, ArreDesc INTEGER DEFAULT 1, ArreIva INTEGER DEFAULT 1,
    ArreMerLin INTEGER DEFAULT 1, ArreDescLin INTEGER DEFAULT 1, ArreIvaLin INTEGER DEFAULT 1,
    ArreMerGeral INTEGER DEFAULT 1, ArreDescGeral INTEGER DEFAULT 1, ArreIvaGeral INTEGER DEFAULT 1, ArreTotalGeral INTEGER DEFAULT 1,
    FormulaIVA INTEGER DEFAULT 0,
    Grupo TEXT DEFAULT '', Familia TEXT DEFAULT '', SubFamilia TEXT DEFAULT ''
);

CREATE TABLE Produtos (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Codigo TEXT, Descricao TEXT, Situacao TEXT DEFAULT '1', Unidade TEXT DEFAULT 'UN',
    IvaIncluido TEXT DEFAULT '0', TaxaIva REAL DEFAULT 0,
    PrecoVenda1 REAL DEFAULT 0, PrecoVenda2 REAL DEFAULT 0, PrecoVenda3 REAL DEFAULT 0, PrecoVenda4 REAL DEFAULT 0,
    PrecoVenda5 REAL DEFAULT 0, PrecoVenda6 REAL DEFAULT 0, PrecoVenda7 REAL DEFAULT 0,
    Desconto1 REAL DEFAULT 0, Desconto2 REAL DEFAULT 0, Desconto3 REAL DEFAULT 0,
    Lote TEXT DEFAULT '0', Existencia REAL DEFAULT 0, QtyConverteEtiquetas REAL DEFAULT 0,
    UltPrecoCompra REAL DEFAULT 0, UltPrecoCusto REAL DEFAULT 0, PrecoMedioCusto REAL DEFAULT 0, ValorImposto REAL DEFAULT 0,
    Grupo TEXT DEFAULT '', Familia TEXT DEFAULT '', SubFamilia TEXT DEFAULT '',
    ParaCriar INTEGER DEFAULT 0                                        -- 1: made on the device (frmProdutosNovoProd)
);

CREATE TABLE ArmazensExistencia (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Produto TEXT, Armazem TEXT, Lote TEXT DEFAULT '', DataFabrico TEXT DEFAULT '', DataValidade TEXT DEFAULT '',
    Existencia REAL DEFAULT 0, Localizacao TEXT DEFAULT ''
);

CREATE TABLE MovCliente (                                              -- customer account entries
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Cliente TEXT, Data TEXT, DataVenc TEXT, Tipo TEXT, Numero TEXT,
    Afecta TEXT,                                                       -- D+ debit, C+ / D- credit
    TotalDoc REAL DEFAULT 0, SaldoDoc REAL DEFAULT 0
);

CREATE TABLE MovProduto (                                              -- product entries per customer
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Cliente TEXT, Produto TEXT, Data TEXT, Tipo TEXT, Numero TEXT, AfectaStk TEXT, AfectaCli TEXT,
    Quantidade REAL DEFAULT 0, Preco REAL DEFAULT 0,
    Desconto1 REAL DEFAULT 0, Desconto2 REAL DEFAULT 0, Desconto3 REAL DEFAULT 0, Bonus REAL DEFAULT 0
);

CREATE TABLE TabDescontos (                                            -- prices/discounts per customer+product+warehouse
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Cliente TEXT, Produto TEXT, Armazem TEXT, DataInicial TEXT DEFAULT '', DataFinal TEXT DEFAULT '',
    PrecoDesc TEXT DEFAULT '',                                         -- P price, D discounts, T both
    PrecoDigit REAL DEFAULT 0, Desc1Digit REAL DEFAULT 0, Desc2Digit REAL DEFAULT 0, Desc3Digit REAL DEFAULT 0,
    DescCli TEXT DEFAULT '', DescPro TEXT DEFAULT '', PrecoPro TEXT DEFAULT ''
);

CREATE TABLE Bonus (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Codigo TEXT, Cliente TEXT, Produto TEXT, Armazem TEXT, DataInicial TEXT DEFAULT '', DataFinal TEXT DEFAULT '',
    FormulaAcumulativa TEXT DEFAULT 'N', FormulaPatamar TEXT DEFAULT 'N'
);

CREATE TABLE BonusPatamares (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Codigo TEXT, LimiteMinimo REAL DEFAULT 0, LimiteMaximo REAL DEFAULT 0, BonusQuantidade REAL DEFAULT 0
);

CREATE TABLE TabObjectivos (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    DataInicial TEXT, DataFinal TEXT, Produto TEXT, Quantidade REAL DEFAULT 0
);

CREATE TABLE PagaComo (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Codigo TEXT, Descricao TEXT);

CREATE TABLE ClienteProdutos (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Cliente TEXT, Produto TEXT);

CREATE TABLE Observacoes (                                             -- note texts: Tipo G general, L order line
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Tipo TEXT, Obs TEXT
);

CREATE TABLE ConcorrenciaConc (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Concorrente TEXT UNIQUE);
CREATE TABLE ConcorrenciaObs (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Observa TEXT UNIQUE);

-- Written on the device and sent back by the export (DeviceToSQL); empty when downloaded.
CREATE TABLE Movimentos (                                              -- order lines
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    EnviadoECN TEXT DEFAULT 'N', Proveniencia TEXT DEFAULT 'E',
    Cliente TEXT, Produto TEXT, Data TEXT, Hora TEXT,
    Quantidade REAL DEFAULT 0, Preco REAL DEFAULT 0,
    Desconto1 REAL DEFAULT 0, Desconto2 REAL DEFAULT 0, Desconto3 REAL DEFAULT 0,
    Promo TEXT DEFAULT 'N', Promocao TEXT DEFAULT '', Obs TEXT DEFAULT '', ObsGeral TEXT DEFAULT '',
    Unidade TEXT DEFAULT '', UnidadePos INTEGER DEFAULT 0, DataEntrega TEXT
);

CREATE TABLE Recibos (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Cliente TEXT, Data TEXT, Hora TEXT, Tipo TEXT, Numero TEXT, Valor REAL DEFAULT 0, PagaComo TEXT,
    EnviadoECN TEXT DEFAULT 'N', EnviadoSQL TEXT DEFAULT 'N', Observacoes TEXT DEFAULT ''
);

CREATE TABLE RecibosLin (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Cliente TEXT, ReciboTipo TEXT, ReciboNum TEXT,
    DocTipo TEXT, DocNum TEXT, DocData TEXT, DocValor REAL DEFAULT 0,
    CreditoTipo TEXT DEFAULT '', CreditoNum TEXT DEFAULT '', CreditoData TEXT DEFAULT ''
);

CREATE TABLE Visitas (
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Data TEXT, Hora TEXT, Vendedor TEXT, Cliente TEXT, Guid TEXT, EnviadoECN TEXT DEFAULT 'N'
);

CREATE TABLE Concorrencia (                                            -- competitor prices
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Data TEXT, Produto TEXT, Concorrente TEXT, Observa TEXT DEFAULT '', Preco REAL DEFAULT 0,
    EnviadoECN TEXT DEFAULT 'N', Guid TEXT
);
