-- The archive's demo track (TrackDrive): its TD_Tracks row. DemoDatabaseInstaller copies the
-- first row into the app's DriveDeck.db on first opening of the archive, and the files
-- assets/demo/<filename>.dat and .png into the track's folder. The drive was recorded by the app
-- itself (TrackDriveV2 with the host's stand-in dongle and GPS: stubs/host/standin/gps/town.route,
-- one loop, a PRO car of the engine database); the row and the files are what its save wrote.
-- The drive: clock at 2024-05-04 10:15 UTC, the car identified from the engine database, the
-- dongle profile "vin=WDD2040080A000001; fuel=petrol; displacement=1796; power=135; coolant=85;
-- 0 0 900 on; 30 0 850 on; 36 30 2600 on; 42 50 2100 on; 60 50 2100 on; 66 80 3400 on;
-- 80 100 2900 on; 95 100 2900 on; 102 60 1900 on; 112 60 1900 on; 120 30 1600 on;
-- 130 50 2200 on; 150 50 2200 on; 158 0 850 on; 900 0 850 on", a drive without video saved
-- at profile time 162 s.
-- Build: sqlite3 src/main/assets/demo/DriveDeck.db < src/main/sql/demo/DriveDeck.sql
CREATE TABLE TD_Tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INT, filename TEXT, filelength INT, trackfin TEXT, strecke INT, zeit INT, speedMax FLOAT, speedAvg FLOAT, rpmMax INT, rpmAvg INT, leistungMax INT, leistungAvg INT, drehmoMax INT, drehmoAvg INT, gquerMax FLOAT, gquerAvg FLOAT, gAccMax FLOAT, gAccAvg FLOAT, gBremsMax FLOAT, gBremsAvg FLOAT, vollgas FLOAT, gangwechsel INT, kurvenL INT, kurvenR INT, gerade INT, hoheMin INT, hoheMax INT, hoheSumme INT, temperatur FLOAT, wetter TEXT, benzinMax DOUBLE, benzinAvg DOUBLE, benzinAbs DOUBLE, co2Max DOUBLE, co2Avg DOUBLE, co2Abs DOUBLE, benzinKosten DOUBLE, energieVerbrauch FLOAT, wirkungsgrad FLOAT, motorenergie DOUBLE, startpunkt TEXT, videoName TEXT, videoStart DOUBLE );
INSERT INTO TD_Tracks VALUES(1,1714817704020,'Drive 5.4.24 at 10.15  (Audi A3 - 150 PS)',661,'WDD2040080A000001',2052,132,100.0,55.9636383056640625,3394,2229,59,12,174,46,6.0,0.98084717988967895508,1.3888888359069824219,0.24414719641208648682,-1.7361111640930175781,-0.25240689516067504883,0.0,11,4,0,0,475,485,21,-1000.0,'',10.981632232666015625,7.2122868028635904736,0.14799612519476088024,25.80683574676513814,169.48873986729438457,0.34779089420768805052,0.23679380384011999849,1.2542672157287597656,36.216854095458984375,0.45425614714622497559,'',NULL,NULL);
