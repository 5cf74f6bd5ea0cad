-- Tables shared by all repositories. Column order matters: the code inserts positionally
-- (values('',...)) and CvsScheduler reads server_account_details with select *.

create table if not exists server_account_details (
	serverid int not null auto_increment primary key,
	servername varchar(255) not null,
	login_user varchar(255) not null default '',
	login_passwd varchar(255) not null default '',	-- Base64 of the login password
	poll_interval bigint not null default 300000	-- milliseconds
);

create table if not exists repository (
	repid int not null auto_increment primary key,
	repname varchar(64) not null unique,
	serverid int not null,
	cvsroot varchar(255) not null,
	workingdir varchar(255) not null,
	updation_status varchar(20) not null default 'New',
	last_updated_time datetime
);

create table if not exists moduletable (
	moduleid int not null auto_increment primary key,
	repid int not null,
	modulename varchar(255) not null,
	m_updation_status varchar(20) not null default 'New',
	m_last_updated_time datetime
);

create table if not exists moduledirectorymapping (
	moduleid int not null,
	directory varchar(255) not null
);

create table if not exists file_data_cache (
	id int not null auto_increment primary key,
	repid int not null,
	checkindate date not null,
	fileadded int not null default 0,
	filedeleted int not null default 0
);

create table if not exists pserver_status_table (
	statusid int not null auto_increment primary key,
	serverid int not null,
	statustime datetime,
	server_status varchar(10)
);

create table if not exists memory_cpu_utilization (
	mem_cpu_id int not null auto_increment primary key,
	serverid int not null,
	updatedtime datetime,
	mem_percent double,
	cpu_percent double
);

create table if not exists disk_space_utilization (
	dspaceid int not null auto_increment primary key,
	serverid int not null,
	updatedtime datetime,
	total int,
	used int,
	free int
);

create table if not exists problemdetails (
	problemid int not null auto_increment primary key,
	problemtype varchar(255) not null
);

-- JavaReportsParser takes the first pattern that a PMD message is like.
create table if not exists javaerrortable (
	javaerrorid int not null auto_increment primary key,
	javaerrortype varchar(255) not null
);

insert into problemdetails (problemid, problemtype) values (1, 'Java Coding Standard Error')
	on duplicate key update problemtype = values(problemtype);
insert into javaerrortable (javaerrorid, javaerrortype) values
	(1, 'Avoid %'),
	(2, '%package%'),
	(3, '%')
	on duplicate key update javaerrortype = values(javaerrortype);
