-- Tables of the configuration server, also written by DBConfigWriter.
CREATE TABLE IF NOT EXISTS app_properties (
    key                 varchar(255) NOT NULL,
    value               text,
    application         varchar(255) NOT NULL,
    appdescription      text,
    description         text,
    categoryname        varchar(255),
    categorydescription text,
    categoryvisibility  varchar(64),
    propertyvisibility  varchar(64),
    istenantproperty    boolean NOT NULL DEFAULT false,
    PRIMARY KEY (key, application)
);

CREATE TABLE IF NOT EXISTS configuration (
    filename    varchar(255) PRIMARY KEY,
    application varchar(255),
    content     bytea
);
