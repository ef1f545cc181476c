-- Tables the library reads and writes. Entity tables belong to each definition and are created by
-- whoever defines them: id, bundle_id, owner_id, owner_prop and one column per mapped property.

create table sandboxtypesdefinition (
    id integer primary key,
    name varchar(255) not null,
    modifieddate timestamp
);

create table sandboxtype (
    id integer primary key,
    definition_id integer not null references sandboxtypesdefinition (id),
    name varchar(255) not null,
    description varchar(1000),
    contextmodel boolean default false not null,
    gmotablename varchar(255),
    modifieddate timestamp
);

create table sandboxattribute (
    id integer primary key,
    type_id integer not null references sandboxtype (id),
    name varchar(255) not null,
    description varchar(1000),
    smartparamtypename varchar(255),
    sandboxtype_id integer references sandboxtype (id),
    multivalue boolean default false not null,
    gmopersistence varchar(32),
    gmocolumnname varchar(255),
    modifieddate timestamp
);

create table suggestedvalueconfiguration (
    id integer primary key references sandboxattribute (id),
    valueprovidername varchar(255),
    valueprovidersettings varchar(4000)
);

create table bundle (
    id bigint primary key,
    revision integer not null,
    created timestamp,
    updated timestamp,
    value clob
);

create sequence gmo_sequence start with 1;
