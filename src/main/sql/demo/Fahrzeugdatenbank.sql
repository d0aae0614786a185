-- The demo track's car (BekannteFz, its VIN is the track's trackfin) and its gear table (none).
-- DemoDatabaseInstaller copies both tables into the app's Fahrzeugdatenbank.db.
-- Build: sqlite3 src/main/assets/demo/Fahrzeugdatenbank.db < src/main/sql/demo/Fahrzeugdatenbank.sql
CREATE TABLE BekannteFz (_id INTEGER PRIMARY KEY AUTOINCREMENT, VIN INTEGER, OEM_ID_E INTEGER, MotorID INTEGER, getriebe INTEGER, fahrzeugname TEXT, benzin INTEGER, benzinkorrektur REAL, hubraum REAL, pids1 INTEGER, pids2 INTEGER, pids3 INTEGER);
INSERT INTO BekannteFz VALUES(1,'WDD2040080A000001',1,1,0,'Audi A3 - 150 PS',1,NULL,1395.0,NULL,NULL,NULL);
CREATE TABLE Gaenge (_id INTEGER PRIMARY KEY AUTOINCREMENT, VIN SMALLINT, eins REAL, zwei REAL, drei REAL, vier REAL, fuenf REAL, sechs REAL, sieben REAL, acht REAL, neun REAL);
