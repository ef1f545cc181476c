-- Profile "demo": a policy (root, header columns in the bundle table) with persons in their own
-- table, a holder that refers to one of them, an agent in a table of its own and a note kept in
-- the bundle's JSON.
insert into sandboxtypesdefinition (id, name, modifieddate) values (1, 'demo', current_timestamp);

insert into sandboxtype (id, definition_id, name, description, contextmodel, gmotablename, modifieddate)
    values (1, 1, 'Policy', 'insurance policy', true, 'bundle', current_timestamp);
insert into sandboxtype (id, definition_id, name, description, contextmodel, gmotablename, modifieddate)
    values (2, 1, 'Person', 'insured person', false, 'person', current_timestamp);
insert into sandboxtype (id, definition_id, name, description, contextmodel, gmotablename, modifieddate)
    values (3, 1, 'Agent', 'selling agent', false, 'agent', current_timestamp);

insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (1, 1, 'number', 'policy number', 'string', null, false, 'DB_COLUMN', 'policy_no', current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (2, 1, 'note', null, 'string', null, false, 'GENERIC', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (3, 1, 'persons', null, null, 2, true, 'YES', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (4, 1, 'holder', 'policy holder, one of the persons', null, 2, false, 'YES', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (5, 2, 'name', null, 'string', null, false, 'DB_COLUMN', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (6, 2, 'age', null, 'integer', null, false, 'DB_COLUMN', 'age', current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (7, 2, 'nick', null, 'string', null, false, 'GENERIC', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (8, 1, 'start', null, 'date', null, false, 'DB_COLUMN', 'start_date', current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (9, 1, 'agent', null, null, 3, false, 'YES', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (10, 3, 'name', null, 'string', null, false, 'DB_COLUMN', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (11, 3, 'licensed', null, 'boolean', null, false, 'DB_COLUMN', null, current_timestamp);
insert into sandboxattribute (id, type_id, name, description, smartparamtypename, sandboxtype_id, multivalue, gmopersistence, gmocolumnname, modifieddate)
    values (12, 3, 'email', null, 'string', null, false, 'GENERIC', null, current_timestamp);
insert into suggestedvalueconfiguration (id, valueprovidername, valueprovidersettings)
    values (7, 'nicknames', '{"values": ["Mike", "Anna"]}');

-- entity tables of the definition
alter table bundle add column policy_no varchar(64);
alter table bundle add column start_date date;
create table person (
    id bigint primary key,
    bundle_id bigint not null,
    owner_id bigint,
    owner_prop varchar(255),
    name varchar(255),
    age integer
);
create table agent (
    id bigint primary key,
    bundle_id bigint not null,
    owner_id bigint,
    owner_prop varchar(255),
    name varchar(255),
    licensed boolean
);
