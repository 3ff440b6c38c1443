-- Stand-in ERP store (head office SQL database "DEMO") of stubs/server/server.py.
-- server.py makes erp.db by running company.sql, inventory.sql, images.sql and then this file, so
-- every company table is here with the same columns, plus:
--   Vendedor   the seller a row belongs to; '' = every seller (SQLToDevice copies Vendedor IN ('', seller)).
--   Movimentos, Recibos, RecibosLin, Visitas, Concorrencia hold what the sellers exported (DeviceToSQL);
--   Recibos.Processado 'N' until head office processes the receipt (TemRecibosPorProcessar counts them).
--   ContagensInventario holds the inventory counts exported (DeviceToSQLInv).
--   Config has one row per seller (no row = unknown seller) and his ECN code (CodigoECNVendedor).
--   Logins: the SQL databases and logins the service accepts.

ALTER TABLE Config ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Config ADD COLUMN CodigoECNVendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Clientes ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Produtos ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE ArmazensExistencia ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE MovCliente ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE MovProduto ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE TabDescontos ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Bonus ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE BonusPatamares ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE TabObjectivos ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE PagaComo ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE ClienteProdutos ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Observacoes ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE ConcorrenciaConc ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE ConcorrenciaObs ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Movimentos ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Recibos ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Recibos ADD COLUMN Processado TEXT NOT NULL DEFAULT 'N';
ALTER TABLE RecibosLin ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE Concorrencia ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE ProdutosInventario ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE ProdutosInventarioTabelas ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
ALTER TABLE ImagensProdutos ADD COLUMN Vendedor TEXT NOT NULL DEFAULT '';
CREATE TABLE ContagensInventario AS SELECT * FROM ProdutosInventario WHERE 0;
ALTER TABLE ContagensInventario ADD COLUMN DataRecepcao TEXT;
CREATE TABLE Logins (BaseDados TEXT, Login TEXT, Password TEXT);

-- Sample rows ---------------------------------------------------------------------------------
INSERT INTO Logins VALUES ('DEMO', 'sa', 'demo');

INSERT INTO Config (Vendedor, CodigoECNVendedor, NomeEmpresa, VendedorNome, Armazem, TabDescontosMandaDataVazia,
    TipoPreco, Preco, TipoDesconto, Desconto1, Desconto2, Desconto3, DecimaisPreco, DecimaisQuantidade, DecimaisGeral,
    Fornecedor_CodigoECN, Fornecedor_Contribuinte, AlteraPrecos, AlteraDescontos, TipoRec, UltNumeroRec, TipoRec1, UltNumeroRec1,
    MovimentaClientesBloqueados, EliminaRecibos, AlteraNumerosRecibos, EmpresaCab1, EmpresaCab2, EmpresaCab3, EmpresaCab4)
VALUES
 ('V01', '1001', 'Demo Distribuicao, Lda', 'Ana Vendedora', '001', '1', 'C', '1', 'C', '1', '2', '3', 2, 2, 2,
  '9001', '500000000', 'S', 'S', 'REC', '00000010', 'RE1', '00000000', 'N', 'S', 'S',
  'Demo Distribuicao, Lda', 'Rua Principal, 1', '1000-001 Lisboa', 'NIF 500000000'),
 ('V02', '1002', 'Demo Distribuicao, Lda', 'Bruno Vendedor', '002', '1', 'C', '1', 'C', '1', '2', '3', 2, 2, 2,
  '9001', '500000000', 'S', 'S', 'REC', '00000500', 'RE1', '00000000', 'N', 'S', 'S',
  'Demo Distribuicao, Lda', 'Rua Principal, 1', '1000-001 Lisboa', 'NIF 500000000');

INSERT INTO Clientes (Vendedor, Codigo, Descricao, Deferencia, Morada, Localidade, CodigoPostal, Contribuinte, Situacao,
    Telefone, Telemovel, Email, Precario, LimiteCredito, Desconto1, Desconto2, Desconto3, Saldo, Grupo, Familia, SubFamilia)
VALUES
 ('V01', 'C001', 'Alfa Mercearia, Lda', 'Sr. Antunes', 'Rua das Flores, 10', 'Lisboa', '1100-100 Lisboa', '501000001', '1',
  '210000001', '910000001', 'alfa@example.com', '1', 5000, 5, 2, 0, 160, '001 RETALHO', '101 MERCEARIAS', '201 LISBOA'),
 ('V01', 'C002', 'Beta Supermercados, SA', 'Dra. Borges', 'Av. Central, 200', 'Porto', '4000-200 Porto', '502000002', '1',
  '220000002', '920000002', 'beta@example.com', '2', 20000, 10, 0, 0, 300, '002 GRANDES', '102 SUPERMERCADOS', '202 PORTO'),
 ('V01', 'C003', 'Cafe Central', 'Sr. Costa', 'Praca Nova, 3', 'Coimbra', '3000-300 Coimbra', '503000003', '0',
  '230000003', '', '', '1', 500, 0, 0, 0, 0, '001 RETALHO', '103 CAFES', '203 COIMBRA'),
 ('V02', 'C004', 'Delta Comercio, Lda', 'Sr. Dias', 'Rua do Norte, 4', 'Braga', '4700-400 Braga', '504000004', '1',
  '253000004', '', '', '1', 1000, 0, 0, 0, 0, '001 RETALHO', '101 MERCEARIAS', '204 BRAGA');

INSERT INTO Produtos (Codigo, Descricao, Situacao, Unidade, IvaIncluido, TaxaIva, PrecoVenda1, PrecoVenda2, PrecoVenda3,
    Desconto1, Lote, Existencia, QtyConverteEtiquetas, UltPrecoCompra, UltPrecoCusto, PrecoMedioCusto, ValorImposto, Grupo, Familia, SubFamilia)
VALUES
 ('P001', 'Agua Mineral 1.5L',       '1', 'UN', '0',  6, 0.50, 0.45, 0.40, 0, '0', 500, 6,  0.20, 0.22, 0.21, 0.02, '001 BEBIDAS',    '101 AGUAS',   '201 SEM GAS'),
 ('P002', 'Azeite Virgem Extra 0.75L','1', 'UN', '0', 23, 4.99, 4.79, 4.59, 2, '0', 120, 6,  3.10, 3.20, 3.15, 0,    '002 MERCEARIA',  '102 OLEOS',   '202 AZEITES'),
 ('P003', 'Arroz Agulha 1Kg',        '1', 'UN', '0',  6, 1.19, 1.09, 0.99, 0, '0', 300, 10, 0.70, 0.72, 0.71, 0,    '002 MERCEARIA',  '103 CEREAIS', '203 ARROZ'),
 ('P004', 'Bolacha Maria 200g',      '1', 'UN', '0', 23, 0.89, 0.85, 0.80, 0, '0', 250, 12, 0.45, 0.47, 0.46, 0,    '002 MERCEARIA',  '104 DOCES',   '204 BOLACHAS'),
 ('P005', 'Bacalhau Crescido 1Kg',   '1', 'KG', '0',  6, 12.90, 12.50, 11.90, 0, '1', 40, 1, 8.50, 8.70, 8.60, 0,  '003 CONGELADOS', '105 PEIXE',   '205 BACALHAU'),
 ('P006', 'Cafe Moido 250g',         '0', 'UN', '0', 23, 2.49, 2.39, 2.29, 0, '0', 0,   1,  1.40, 1.45, 1.42, 0,    '001 BEBIDAS',    '106 CAFES',   '206 MOIDO');

INSERT INTO ArmazensExistencia (Produto, Armazem, Lote, DataFabrico, DataValidade, Existencia, Localizacao) VALUES
 ('P001', '001', '', '', '', 400, 'A1'), ('P001', '002', '', '', '', 100, 'N1'),
 ('P002', '001', '', '', '', 120, 'A2'), ('P003', '001', '', '', '', 300, 'A2'),
 ('P004', '001', '', '', '', 250, 'B1'),
 ('P005', '001', 'L2401', '2024-11-02', '2026-11-01', 25, 'F1'), ('P005', '001', 'L2502', '2025-02-10', '2027-02-09', 15, 'F1');

INSERT INTO MovCliente (Vendedor, Cliente, Data, DataVenc, Tipo, Numero, Afecta, TotalDoc, SaldoDoc) VALUES
 ('V01', 'C001', '2025-01-10', '2025-02-09', 'FAT - Fatura',          '00000101', 'D+', 150.00, 150.00),
 ('V01', 'C001', '2025-02-05', '2025-03-07', 'FAT - Fatura',          '00000115', 'D+',  80.00,  30.00),
 ('V01', 'C001', '2025-02-12', '2025-02-12', 'NCR - Nota de Credito', '00000003', 'C+',  20.00,  20.00),
 ('V01', 'C001', '2025-02-20', '2025-02-20', 'REC - Recibo',          '00000007', 'C+',  50.00,   0.00),
 ('V01', 'C002', '2025-02-01', '2025-03-03', 'FAT - Fatura',          '00000110', 'D+', 300.00, 300.00),
 ('V02', 'C004', '2025-02-01', '2025-03-03', 'FAT - Fatura',          '00000111', 'D+',  40.00,   0.00);

INSERT INTO MovProduto (Vendedor, Cliente, Produto, Data, Tipo, Numero, AfectaStk, AfectaCli, Quantidade, Preco, Desconto1, Bonus) VALUES
 ('V01', 'C001', 'P001', '2025-01-10', 'FAT - Fatura', '00000101', 'S-', 'D+', 100, 0.50, 5, 0),
 ('V01', 'C001', 'P002', '2025-01-10', 'FAT - Fatura', '00000101', 'S-', 'D+',  20, 4.99, 5, 0),
 ('V01', 'C001', 'P004', '2025-02-05', 'FAT - Fatura', '00000115', 'S-', 'D+',  48, 0.89, 5, 5),
 ('V01', 'C002', 'P003', '2025-02-01', 'FAT - Fatura', '00000110', 'S-', 'D+', 250, 1.09, 10, 0);

-- a promotion (dated price for C001/P002) and an undated discount (C002/P001)
INSERT INTO TabDescontos (Vendedor, Cliente, Produto, Armazem, DataInicial, DataFinal, PrecoDesc, PrecoDigit, Desc1Digit) VALUES
 ('V01', 'C001', 'P002', '001', '2020-01-01', '2099-12-31', 'P', 4.49, 0),
 ('V01', 'C002', 'P001', '001', '', '', 'D', 0, 10);

INSERT INTO Bonus (Vendedor, Codigo, Cliente, Produto, Armazem, DataInicial, DataFinal, FormulaAcumulativa, FormulaPatamar) VALUES
 ('V01', 'B001', 'C001', 'P004', '001', '', '', 'N', 'S');
INSERT INTO BonusPatamares (Codigo, LimiteMinimo, LimiteMaximo, BonusQuantidade) VALUES
 ('B001', 24, 47, 2), ('B001', 48, 9999, 5);

INSERT INTO TabObjectivos (Vendedor, DataInicial, DataFinal, Produto, Quantidade) VALUES
 ('V01', '2020-01-01', '2099-12-31', 'P001', 200), ('V01', '2020-01-01', '2099-12-31', 'P004', 50),
 ('V01', '2020-01-01', '2099-12-31', 'P002', 0);

INSERT INTO PagaComo (Codigo, Descricao) VALUES ('1', 'Numerario'), ('2', 'Cheque'), ('3', 'Transferencia'), ('4', 'Multibanco');

INSERT INTO ClienteProdutos (Vendedor, Cliente, Produto) VALUES
 ('V01', 'C001', 'P001'), ('V01', 'C001', 'P002'), ('V01', 'C001', 'P004'), ('V01', 'C002', 'P003'), ('V01', 'C002', 'P005');

INSERT INTO Observacoes (Tipo, Obs) VALUES
 ('G', 'Entregar de manha'), ('G', 'Pagamento a pronto'), ('L', 'Embalagem individual'), ('L', 'Urgente');

INSERT INTO ConcorrenciaConc (Concorrente) VALUES ('Concorrente Norte'), ('Concorrente Sul');
INSERT INTO ConcorrenciaObs (Observa) VALUES ('Preco promocional'), ('Preco de tabela');

INSERT INTO ImagensProdutos (Codigo, Imagem) VALUES ('P001',
 X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000224944415478DA63F880044EC8C9C1112E718641A8811845C8E28351C3683C0C0A0D00D402EA10ED2D28AC0000000049454E44AE426082');

-- inventory: one line to count per stock row; filter lists
INSERT INTO ProdutosInventario (Armazem, Localizacao, Produto, ProdutoDescricao, Lote, Grupo, Familia, SubFamilia)
 SELECT a.Armazem, a.Localizacao, p.Codigo, p.Descricao, a.Lote, p.Grupo, p.Familia, p.SubFamilia
 FROM ArmazensExistencia a JOIN Produtos p ON p.Codigo = a.Produto ORDER BY a.NumRegisto;
INSERT INTO ProdutosInventarioTabelas (Tabela, Codigo, Descricao) VALUES
 ('armazens', '001', 'Armazem Central'), ('armazens', '002', 'Armazem Norte');
INSERT INTO ProdutosInventarioTabelas (Tabela, Codigo, Descricao) SELECT DISTINCT 'localizacao', Localizacao, Localizacao FROM ArmazensExistencia;
INSERT INTO ProdutosInventarioTabelas (Tabela, Codigo, Descricao) SELECT DISTINCT 'grupopro', Grupo, Grupo FROM Produtos;
INSERT INTO ProdutosInventarioTabelas (Tabela, Codigo, Descricao) SELECT DISTINCT 'fampro', Familia, Familia FROM Produtos;
INSERT INTO ProdutosInventarioTabelas (Tabela, Codigo, Descricao) SELECT DISTINCT 'subfampro', SubFamilia, SubFamilia FROM Produtos;
