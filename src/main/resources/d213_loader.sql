-- Stands in for the loader database of the D213 declarations: the plainest PostgreSQL schema that takes
-- the three calls of sytaza.v0.DbAccessImpl. Each function answers with an OUT message and an OUT code
-- (0 done, 1 refused, 2 and above an error of the loader).
CREATE SCHEMA d213_loader;

CREATE TABLE d213_loader.declaratie (
    id serial PRIMARY KEY,
    d_rec varchar, index_init varchar, cif_contribuabil varchar, an varchar, luna varchar,
    nume_contribuabil varchar, adresa_contribuabil varchar, total_plata_a varchar, tara_rezidenta varchar,
    act_instrainare varchar, data_act varchar, baza_impozit varchar, tel_c varchar, fax_c varchar,
    email_c varchar, den_r varchar, cif_r varchar, adresa_r varchar, tel_r varchar, fax_r varchar,
    email_r varchar, nume_d varchar, functie_d varchar,
    stare varchar NOT NULL DEFAULT 'in lucru'
);

CREATE TABLE d213_loader.date_teren (
    id serial PRIMARY KEY,
    id_declaratie integer NOT NULL REFERENCES d213_loader.declaratie ON DELETE CASCADE,
    judet varchar, uat varchar, cif_uat varchar, valoare varchar
);

-- The declaration being loaded on this connection.
CREATE FUNCTION d213_loader.declaratie_curenta() RETURNS integer AS $$
    SELECT NULLIF(current_setting('d213_loader.declaratie', true), '')::integer
$$ LANGUAGE sql;

CREATE FUNCTION d213_loader.insert_D213(OUT message varchar, OUT code integer,
        p_d_rec varchar, p_index_init varchar, p_cif_contribuabil varchar, p_an varchar, p_luna varchar,
        p_nume_contribuabil varchar, p_adresa_contribuabil varchar, p_total_plata_a varchar,
        p_tara_rezidenta varchar, p_act_instrainare varchar, p_data_act varchar, p_baza_impozit varchar,
        p_tel_c varchar, p_fax_c varchar, p_email_c varchar, p_den_r varchar, p_cif_r varchar,
        p_adresa_r varchar, p_tel_r varchar, p_fax_r varchar, p_email_r varchar, p_nume_d varchar,
        p_functie_d varchar) AS $$
DECLARE
    new_id integer;
BEGIN
    INSERT INTO d213_loader.declaratie (d_rec, index_init, cif_contribuabil, an, luna, nume_contribuabil,
            adresa_contribuabil, total_plata_a, tara_rezidenta, act_instrainare, data_act, baza_impozit, tel_c,
            fax_c, email_c, den_r, cif_r, adresa_r, tel_r, fax_r, email_r, nume_d, functie_d)
        VALUES (p_d_rec, p_index_init, p_cif_contribuabil, p_an, p_luna, p_nume_contribuabil,
            p_adresa_contribuabil, p_total_plata_a, p_tara_rezidenta, p_act_instrainare, p_data_act,
            p_baza_impozit, p_tel_c, p_fax_c, p_email_c, p_den_r, p_cif_r, p_adresa_r, p_tel_r, p_fax_r,
            p_email_r, p_nume_d, p_functie_d)
        RETURNING id INTO new_id;
    PERFORM set_config('d213_loader.declaratie', new_id::text, false);
    message := 'declaratia ' || new_id || ' a fost inregistrata';
    code := 0;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION d213_loader.insert_dateTeren(OUT message varchar, OUT code integer,
        p_judet varchar, p_uat varchar, p_cif_uat varchar, p_valoare varchar) AS $$
DECLARE
    id_curent integer := d213_loader.declaratie_curenta();
BEGIN
    IF id_curent IS NULL THEN
        message := 'nu exista o declaratie in curs de incarcare';
        code := 2;
        RETURN;
    END IF;
    INSERT INTO d213_loader.date_teren (id_declaratie, judet, uat, cif_uat, valoare)
        VALUES (id_curent, p_judet, p_uat, p_cif_uat, p_valoare);
    message := 'dateTeren inregistrat pentru declaratia ' || id_curent;
    code := 0;
END
$$ LANGUAGE plpgsql;

-- p_erori 0 keeps the declaration as loaded; any other count of errors removes its rows.
CREATE FUNCTION d213_loader.end_declaratie(OUT message varchar, OUT code integer, p_erori integer) AS $$
DECLARE
    id_curent integer := d213_loader.declaratie_curenta();
BEGIN
    IF id_curent IS NULL THEN
        message := 'nu exista o declaratie in curs de incarcare';
        code := 2;
        RETURN;
    END IF;
    PERFORM set_config('d213_loader.declaratie', '', false);
    IF p_erori = 0 THEN
        UPDATE d213_loader.declaratie SET stare = 'incarcata' WHERE id = id_curent;
        message := 'declaratia ' || id_curent || ' a fost incarcata';
        code := 0;
    ELSE
        DELETE FROM d213_loader.declaratie WHERE id = id_curent;
        message := 'declaratia ' || id_curent || ' a fost respinsa: ' || p_erori || ' erori';
        code := 1;
    END IF;
END
$$ LANGUAGE plpgsql;
