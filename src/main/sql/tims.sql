-- Schema read by fr.bradevio.db.DataBaseConnexion
CREATE DATABASE IF NOT EXISTS tims;

CREATE TABLE IF NOT EXISTS tims.t_societe (
  cle_societe INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  NOM_BASE VARCHAR(64),
  company_name VARCHAR(255),
  phone VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS tims.configuration (
  value VARCHAR(64) NOT NULL PRIMARY KEY,
  eval VARCHAR(255)
);
