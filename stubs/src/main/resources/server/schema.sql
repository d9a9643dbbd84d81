-- Stand-in gateway's database (H2 in MySQL mode): the tables and columns the app's SQL reads and writes.
CREATE TABLE ae_song_tags (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tag VARCHAR(64) NOT NULL,
    url VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE ae_song (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    author VARCHAR(128) NOT NULL DEFAULT '',
    tag INT NOT NULL,
    hot INT NOT NULL DEFAULT 0,
    url VARCHAR(255) NOT NULL,
    img_url VARCHAR(255) NOT NULL DEFAULT '',
    id_list2 VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE ae_song_list (
    id INT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(128) NOT NULL,
    comment TEXT,
    count INT NOT NULL DEFAULT 0,
    url VARCHAR(255) NOT NULL,
    hot_num INT NOT NULL DEFAULT 0
);
CREATE TABLE ae_video (
    id INT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(128) NOT NULL,
    sub_title VARCHAR(255) NOT NULL DEFAULT '',
    path VARCHAR(255) NOT NULL,
    cover VARCHAR(255) NOT NULL,
    created_at DATETIME NOT NULL
);
CREATE TABLE ae_apk (
    id INT AUTO_INCREMENT PRIMARY KEY,
    type INT NOT NULL,
    version VARCHAR(32) NOT NULL,
    comment TEXT,
    url VARCHAR(255) NOT NULL
);
CREATE TABLE ae_fkui (
    id INT AUTO_INCREMENT PRIMARY KEY,
    fkui TEXT NOT NULL,
    state INT NOT NULL,
    user VARCHAR(255) NOT NULL,
    type INT NOT NULL,
    ps VARCHAR(255) NOT NULL,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
