-- Stand-in schema of the product images database ("Img" + company file name, SQLToDeviceImg;
-- AndroidImportService.WSWebServiceToDevice1Img adds rows).
CREATE TABLE ImagensProdutos (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Codigo TEXT, Imagem BLOB);
