-- Schema and seed of the stand-in for the company server (ServidorErp.java), for running and testing
-- the app here: created anew in memory at each start. Names keep the case that the app reads.
CREATE TABLE usuario (usuario VARCHAR(40) PRIMARY KEY, senha VARCHAR(40) NOT NULL);
CREATE TABLE EST_item (PK_item INT PRIMARY KEY, xProd VARCHAR(80) NOT NULL, bloqueado CHAR(1), insumo CHAR(1));
CREATE TABLE lote (PK_lote INT PRIMARY KEY, lote VARCHAR(20) NOT NULL);
CREATE TABLE producao (PK_producao INT PRIMARY KEY, FK_lote INT NOT NULL REFERENCES lote,
    dhRegistro TIMESTAMP NOT NULL, dhFinalizado TIMESTAMP);
CREATE TABLE producao_saida (PK_producao_saida INT AUTO_INCREMENT PRIMARY KEY,
    FK_producao INT NOT NULL REFERENCES producao, FK_item INT NOT NULL REFERENCES EST_item,
    quantidade DECIMAL(12, 3) NOT NULL, gramatura DECIMAL(12, 3), altura DECIMAL(12, 3),
    dhRegistro TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE venda (PK_venda INT PRIMARY KEY, cliente VARCHAR(80) NOT NULL, dhRegistro TIMESTAMP NOT NULL);
CREATE TABLE separacao (PK_separacao INT AUTO_INCREMENT PRIMARY KEY, FK_venda INT NOT NULL REFERENCES venda,
    dhRegistro TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE separacao_item (PK_separacao_item INT AUTO_INCREMENT PRIMARY KEY,
    FK_separacao INT NOT NULL REFERENCES separacao,
    FK_producao_saida INT NOT NULL UNIQUE REFERENCES producao_saida);

INSERT INTO usuario VALUES ('operador', '1234'), ('admin', 'admin');
INSERT INTO EST_item VALUES (1, 'Bobina PE 18 micras', NULL, 'S'), (2, 'Bobina PP 25 micras', NULL, 'S'),
    (3, 'Filme stretch', NULL, 'S'), (4, 'Bobina PE fora de linha', 'S', 'S'), (5, 'Caixa de papelão', NULL, NULL);
INSERT INTO lote SELECT X, 'L' || (2600 + X) FROM SYSTEM_RANGE(1, 12);
INSERT INTO producao SELECT X, X, DATEADD(DAY, X, TIMESTAMP '2026-07-01 07:00:00'), NULL FROM SYSTEM_RANGE(1, 12);
UPDATE producao SET dhFinalizado = TIMESTAMP '2026-07-03 18:00:00' WHERE PK_producao = 1;
INSERT INTO producao_saida (FK_producao, FK_item, quantidade, gramatura, altura) VALUES
    (1, 1, 1250.5, 18, 190), (1, 2, 980, 25, 190), (12, 1, 1100, 18, 190), (12, 3, 760.25, 18, 150);
INSERT INTO venda VALUES (1, 'Mercado Boa Vista', TIMESTAMP '2026-07-02 09:00:00'),
    (2, 'Distribuidora Sul', TIMESTAMP '2026-07-03 10:30:00'), (3, 'Frigorífico Serra', TIMESTAMP '2026-07-04 08:15:00'),
    (4, 'Padaria Central', TIMESTAMP '2026-07-05 14:00:00'), (5, 'Atacado Norte', TIMESTAMP '2026-07-06 11:45:00'),
    (6, 'Laticínios Vale', TIMESTAMP '2026-07-07 09:20:00'), (7, 'Hortifruti Leste', TIMESTAMP '2026-07-08 16:10:00'),
    (8, 'Supermercado Oeste', TIMESTAMP '2026-07-09 07:50:00'), (9, 'Bebidas Rio', TIMESTAMP '2026-07-10 13:05:00'),
    (10, 'Granja Alegre', TIMESTAMP '2026-07-11 10:00:00'), (11, 'Pescados Mar', TIMESTAMP '2026-07-12 15:30:00'),
    (12, 'Doces Lima', TIMESTAMP '2026-07-13 08:40:00');
INSERT INTO separacao (FK_venda, dhRegistro) VALUES (12, TIMESTAMP '2026-07-14 08:00:00');
INSERT INTO separacao_item (FK_separacao, FK_producao_saida) VALUES (1, 1);
