-- The bundled timetable. Build it with the sqlite3 shell, then cut it into the five raw parts:
--   sqlite3 lines.db < lines.sql && split -n 5 lines.db ../res/raw/linesdb && rm lines.db
-- Three lines, each with two opposite directions; Central is the only station on more than one line.
-- Times are "H.MM"; "---" marks a stop the train passes without stopping.
CREATE TABLE Line(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE Direction(id INTEGER PRIMARY KEY, name TEXT, lineId INTEGER);
CREATE TABLE Stops_Direction(directionId INTEGER, stopName TEXT, positionInDirection INTEGER);
INSERT INTO Line VALUES (1, 'North Shore Line'), (2, 'Airport Line'), (3, 'Bankstown Line');
-- Odd directions run the route in its listed order, even ones the other way.
INSERT INTO Direction VALUES (1, 'Hornsby to Central', 1), (2, 'Central to Hornsby', 1),
  (3, 'Central to Wolli Creek', 2), (4, 'Wolli Creek to Central', 2),
  (5, 'Bankstown to Central', 3), (6, 'Central to Bankstown', 3);
CREATE TEMP TABLE route(lineId INTEGER, stopName TEXT, pos INTEGER);
INSERT INTO route VALUES
  (1, 'Hornsby', 0), (1, 'Chatswood', 1), (1, 'North_Sydney', 2), (1, 'Wynyard', 3), (1, 'Town_Hall', 4), (1, 'Central', 5),
  (2, 'Central', 0), (2, 'Green_Square', 1), (2, 'Mascot', 2), (2, 'Domestic_Airport', 3), (2, 'International_Airport', 4), (2, 'Wolli_Creek', 5),
  (3, 'Bankstown', 0), (3, 'Campsie', 1), (3, 'Dulwich_Hill', 2), (3, 'Marrickville', 3), (3, 'Sydenham', 4), (3, 'Central', 5);
INSERT INTO Stops_Direction
  SELECT d.id, r.stopName, CASE WHEN d.id % 2 = 1 THEN r.pos ELSE 5 - r.pos END
  FROM Direction d JOIN route r ON r.lineId = d.lineId ORDER BY d.id, 3;
-- Departures from the first stop: every 30 minutes on weekdays, hourly at weekends, from 4.30 (270 minutes
-- after midnight) to 0.30 the next morning, offset by 5 minutes per line; 4 minutes between stops.
-- Every third train passes the third stop of its direction.
CREATE TEMP TABLE tt AS
  WITH RECURSIVE k(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM k WHERE n < 40),
  runs(weekend, step) AS (VALUES (0, 30), (1, 60)),
  trains AS (SELECT d.id AS dir, r.weekend, k.n + 1 AS id, 270 + 5 * (d.lineId - 1) + k.n * r.step AS dep
             FROM Direction d, runs r, k WHERE 270 + k.n * r.step <= 1470)
  SELECT dir, weekend, id,
    printf('%d.%02d', dep / 60 % 24, dep % 60) AS s0,
    printf('%d.%02d', (dep + 4) / 60 % 24, (dep + 4) % 60) AS s1,
    CASE WHEN id % 3 = 0 THEN '---' ELSE printf('%d.%02d', (dep + 8) / 60 % 24, (dep + 8) % 60) END AS s2,
    printf('%d.%02d', (dep + 12) / 60 % 24, (dep + 12) % 60) AS s3,
    printf('%d.%02d', (dep + 16) / 60 % 24, (dep + 16) % 60) AS s4,
    printf('%d.%02d', (dep + 20) / 60 % 24, (dep + 20) % 60) AS s5
  FROM trains;
-- One table per day and direction, named <day>_<direction with spaces as _>.
CREATE TEMP TABLE days(name TEXT, weekend INTEGER);
INSERT INTO days VALUES ('sunday', 1), ('monday', 0), ('tuesday', 0), ('wednesday', 0), ('thursday', 0),
  ('friday', 0), ('saturday', 1);
.output days.sql
SELECT 'CREATE TABLE ' || days.name || '_' || replace(d.name, ' ', '_') || ' AS SELECT id, s0, s1, s2, s3, s4, s5'
  || ' FROM tt WHERE dir = ' || d.id || ' AND weekend = ' || days.weekend || ' ORDER BY id;'
  FROM days, Direction d;
.output stdout
.read days.sql
.shell rm days.sql
