-- Stand-in schema of the inventory database ("Inv" + company file name, SQLToDeviceInv /
-- DeviceToSQLInv), from frmInventario, frmInventarioFiltros and frmProdutosAAZZ.
CREATE TABLE ProdutosInventario (                                      -- one line to count per product/warehouse/location
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
    Armazem TEXT DEFAULT '', Localizacao TEXT DEFAULT '', Produto TEXT, ProdutoDescricao TEXT,
    Quantidade REAL DEFAULT 0, Lote TEXT DEFAULT '',
    Estacao TEXT DEFAULT '', Sexo TEXT DEFAULT '', Referencia TEXT DEFAULT '', Modelo TEXT DEFAULT '',
    Cor TEXT DEFAULT '', Tamanho TEXT DEFAULT '', Comprimento TEXT DEFAULT '', Fornecedor TEXT DEFAULT '',
    Grupo TEXT DEFAULT '', Familia TEXT DEFAULT '', SubFamilia TEXT DEFAULT ''
);
CREATE TABLE ProdutosInventarioTabelas (                               -- filter lists; Tabela: armazens, localizacao, grupopro, fampro, subfampro
    NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Tabela TEXT, Codigo TEXT, Descricao TEXT
);
