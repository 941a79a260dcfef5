-- Boolean columns take the framework's default false where the schema gives none, so a row stored
-- without them (a schedule with one of its notify boxes ticked) reads false, not NULL.
DO $$
DECLARE c RECORD;
BEGIN
    FOR c IN SELECT table_name, column_name FROM information_schema.columns
             WHERE table_schema = current_schema() AND data_type = 'boolean' AND column_default IS NULL LOOP
        EXECUTE format('ALTER TABLE %I ALTER COLUMN %I SET DEFAULT false', c.table_name, c.column_name);
    END LOOP;
END $$;
