-- The tables of one repository. REPNAME stands for the repository's repname:
--   sed 's/REPNAME/myrep/g' sql/repository.sql | mysql cvsmgr

create table if not exists REPNAME_files (
	fileid int not null auto_increment primary key,
	filename varchar(255) not null,
	keyword varchar(10),
	repid int not null,
	moduleid int not null,
	encrypt_filename char(32)
);

create table if not exists REPNAME_checkins (
	id int not null auto_increment primary key,
	checkindate datetime,
	authorname varchar(64),
	fileid int not null,
	revision varchar(64),
	logmessage text,
	lines_added int,
	lines_deleted int,
	state varchar(20),
	issueid varchar(20),
	featureid varchar(20),
	filesize varchar(20)
);

create table if not exists REPNAME_branch (
	branchid int not null auto_increment primary key,
	branchname varchar(255),
	fileid int not null,
	revision varchar(64)
);

create table if not exists REPNAME_tags (
	tagid int not null auto_increment primary key,
	tagname varchar(255),
	fileid int not null,
	revision varchar(64)
);

create table if not exists REPNAME_ReportedProblems (
	reported_problem_id int not null auto_increment primary key,
	checkin_id int not null,
	problemid int not null,
	reported_time datetime,
	remarks varchar(255)
);

create table if not exists REPNAME_JavaProblems (
	javaproblemid int not null auto_increment primary key,
	reported_problem_id int not null,
	ruletype varchar(255),
	javaerrorid int,
	description text
);
